/*
 * Sibling helpers: the next right sibling that is not C++ whitespace, and a first-child test where
 * a parentless node counts as first.
 */
package fleet.language.cpp.parsing

import boringFormatter.firstRightSibling

import com.cpp.lexer.CppTokenTypes

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun SyntaxNode.nextNonWsSiblingCpp() =
    this.firstRightSibling { it != this && it.type as? IElementType !in CppTokenTypes.WHITESPACES }

fun SyntaxNode.isFirstChild(): Boolean {
    val parent = this.parent() ?: return true
    return this == parent.firstChild()!!
}

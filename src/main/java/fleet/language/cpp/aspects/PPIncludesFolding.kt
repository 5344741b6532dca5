/*
 * Folds the node's whole text range into one region with a fixed include placeholder; that region
 * starts folded only when containsNewLine reports a line break in the node.
 */
package fleet.language.cpp.aspects

import andel.text.TextRange

import boringFormatter.breaker.containsNewLine

import fleet.ast.getTextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.FoldableNodeAspect

object PPIncludesFolding : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    return listOf(node.getTextRange())
  }

  override fun placeholder(node: SyntaxNode): String {
    return "#include ..."
  }

  override fun defaultFolded(node: SyntaxNode, textRange: TextRange): Boolean {
    return node.containsNewLine()
  }
}

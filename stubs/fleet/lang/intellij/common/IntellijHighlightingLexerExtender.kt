// Working replacement for the bridge's lexer extender: gives the leaves of the listed token types the
// children their extender finds in them.
package fleet.lang.intellij.common

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class IntellijHighlightingLexerExtender(private val extenders: List<Pair<IElementType, TodoNodeExtender>>) {
  fun extend(leaf: SyntaxNode, source: String) {
    val extender = extenders.firstOrNull { it.first == leaf.type }?.second ?: return
    extender.extend(leaf, source).forEach { leaf.addChild(it) }
  }
}

/*
 * Folds a block node over its whole text range and shows it as "{...}", depending only on the type
 * of its parent.
 */
package fleet.language.cpp.aspects

import andel.text.TextRange
import fleet.ast.textRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.FoldableNodeAspect
import fleet.language.cpp.parsing.CppNodes

object BlockStatementFolding : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    // A node with no parent gives a null type, which matches neither allowed type, so that node
    // gets no fold.
    val parent = node.parent()?.type
    // Only blocks inside block lists or variable declaration elements are folded.
    if (parent != CppNodes.BLOCK_LIST
      && parent != CppNodes.VARIABLE_DECLARATION_ELEMENT
    ) return emptyList()

    return listOf(node.textRange)
  }

  override fun placeholder(node: SyntaxNode): String = "{...}"
}

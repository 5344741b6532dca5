/*
 * Folds a node around its first child that is a block list or a switch-case statement list, and
 * gives no region and no placeholder when it has neither.
 */
package fleet.language.cpp.aspects

import andel.text.TextRange

import com.cpp.lexer.CppTokenTypes

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.frontend.lang.FoldableNodeAspect
import fleet.language.cpp.parsing.CppNodes

object SwitchCaseFolding : FoldableNodeAspect {
  private fun SyntaxNode.findList(): SyntaxNode? =
    children().firstOrNull { it.type == CppNodes.BLOCK_LIST || it.type == CppNodes.SWITCH_CASE_STATEMENTS_BLOCK }

  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    val list = node.findList() ?: return emptyList()
    val prevNonWs = list.leftLeafExcept(CppTokenTypes.WHITESPACES) ?: return emptyList()
    // Starting at the end of the preceding leaf keeps that leaf visible, while the whitespace and
    // the list up to the node's end are folded.
    return listOf(TextRange(prevNonWs.endOffset, node.endOffset))
  }

  override fun placeholder(node: SyntaxNode): String? {
    val list = node.findList() ?: return null
    return when (list.type) {
      CppNodes.BLOCK_LIST -> " {...}"
      else                 -> " ..."
    }
  }
}

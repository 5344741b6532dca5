/*
 * Folds the first brace-list child of a node into " {...}". The fold begins right after the last
 * non-whitespace leaf before the brace list, so the whitespace in between is also hidden. The
 * placeholder's leading space stands in for that hidden whitespace.
 */
package fleet.language.cpp.aspects

import andel.text.TextRange
import com.cpp.lexer.CppTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.frontend.lang.FoldableNodeAspect
import fleet.language.cpp.parsing.CppNodes

object KopsFolding : FoldableNodeAspect {
    /**
     * With no brace-list child, or no non-whitespace leaf before it, the node has no fold.
     */
    override fun foldableRegions(node: SyntaxNode) =
        node.children().firstOrNull { it.type == CppNodes.BLOCK_LIST }?.let { opening ->
            opening.leftLeafExcept(CppTokenTypes.WHITESPACES)?.let { TextRange(it.endOffset, opening.endOffset) }
                ?.let { listOf(it) }
        } ?: listOf()

    override fun placeholder(node: SyntaxNode) = " {...}"
}

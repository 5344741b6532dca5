/*
 * Folds preprocessor directives that span more than one line. The whole directive range is offered
 * as the fold. The placeholder keeps the directive's text up to its first line continuation.
 */
package fleet.language.cpp.aspects

import boringFormatter.firstLeftSibling
import com.cpp.lexer.CppTokenTypes
import fleet.ast.getTextRange
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.frontend.lang.FoldableNodeAspect

object DirectiveFolding : FoldableNodeAspect {
    /**
     * A single-line directive has nothing to collapse, so it returns no regions.
     */
    override fun foldableRegions(node: SyntaxNode) =
        if (node.text.contains('\n')) listOf(node.getTextRange())
        else listOf()

    /**
     * Keeps the text up to the last non-whitespace sibling before the first EOL_ESCAPE child, then
     * appends " ...". Without such a child the placeholder is "#...".
     */
    override fun placeholder(node: SyntaxNode): String? = node.findFirstChild(CppTokenTypes.EOL_ESCAPE)
        ?.let { it.firstLeftSibling { leftSibling -> (leftSibling.type as? IElementType) !in CppTokenTypes.WHITESPACES } }
        ?.let { "${node.text.subSequence(0, (it.endOffset - node.startOffset).toInt())} ..." }
        ?: "#..."
}

/*
 * Maps C++ syntax node types to folding behaviours and provides helpers for building folded
 * placeholder text. `cppFoldableNodeMap` is the lookup table from node type to
 * `FoldableNodeAspect`. `getParenPlaceholderText` uses the two private child finders to locate the
 * text between a node's brackets. It then collapses that text to one line. `leftLeafExcept` walks
 * leftward over leaves, skipping the given token types.
 */
package fleet.language.cpp.aspects

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.multilineClikeCommentFolding
import fleet.language.cpp.parsing.CppNodes

/**
 * Each type listed here gets the same `KopsFolding` aspect when the map below is built.
 */
val cppKopsFoldingNodeTypes = arrayOf(
    CppNodes.IF_STATEMENT,
    CppNodes.ELSE_IF_BRANCH,
    CppNodes.ELSE_BRANCH,
    CppNodes.WHILE_LOOP,
    CppNodes.DO_WHILE_LOOP,
    CppNodes.FOR_LOOP,
    CppNodes.SWITCH,
    CppNodes.TRY_CATCH,
    CppNodes.CATCH_BRANCH,
    CppNodes.ENUM_DECLARATION,
    CppNodes.STRUCT_DECLARATION,
    CppNodes.CLASS_DECLARATION,
    CppNodes.UNION_DECLARATION,
    CppNodes.FUNCTION_DECLARATION,
    CppNodes.CONSTRUCTOR_DECLARATION,
    CppNodes.DESTRUCTOR_DECLARATION,
    CppNodes.METHOD_DECLARATION,
    CppNodes.OPERATOR_DECLARATION,
    CppNodes.NAMESPACE_DECLARATION,
    CppNodes.LAMBDA_EXPRESSION,
    CppNodes.KOPS_LIKE_STATEMENT,
)
/**
 * Spreads the shared entries first, then adds one entry per remaining type; a later duplicate key
 * would replace an earlier one in `mapOf`.
 */
internal val cppFoldableNodeMap: Map<CppElementType, FoldableNodeAspect> = mapOf(
    *cppKopsFoldingNodeTypes.map { it to KopsFolding }.toTypedArray(),
    CppTokenTypes.BLOCK_COMMENT to multilineClikeCommentFolding,
    CppNodes.PP_INCLUDES_LIST to PPIncludesFolding,
    CppNodes.SWITCH_CASE to SwitchCaseFolding,
    CppNodes.BLOCK_LIST to BlockStatementFolding,
    CppNodes.CALL_ARGS_LIST to CallArgsFolding,
    CppNodes.PP_DIRECTIVE to DirectiveFolding,
)

/**
 * Returns the nearest leaf to the left whose type is not in `except`, or null when the leaves run
 * out. A type that is not an `IElementType` is never skipped.
 */
internal fun SyntaxNode.leftLeafExcept(except: TokenSet): SyntaxNode? {
    var leftLeaf = this
    while (true) {
        leftLeaf = leftLeaf.leafLeft() ?: return null

        val ty = leftLeaf.type
        if (ty is IElementType && ty in except) continue

        return leftLeaf
    }
}

/**
 * With no bracket children found, the offsets fall back to the node's own bounds, so the whole
 * node text is used.
 */
internal fun SyntaxNode.getParenPlaceholderText(
    leftParenElement: IElementType,
    rightParenElement: IElementType,
): String {
    // The first matching bracket is skipped, so this is the first non-whitespace child after it,
    // and its start is where the body begins.
    val leftBraceAfterSibling = findFirstNonWsChildAfter { it.type == leftParenElement }
    val rightBraceBeforeSibling = findLastNonWsChildBefore { it.type == rightParenElement }

    val startBodyOffset = leftBraceAfterSibling?.startOffset ?: startOffset
    val endBodyOffset = rightBraceBeforeSibling?.endOffset ?: endOffset

    // Offsets are made relative to the node so they can index into its `text`.
    val startOffsetInChunk = startBodyOffset - startOffset
    val endOffsetInChunk = endBodyOffset - startOffset

    // For `()` both finders land on the opposite bracket, giving start == end, so the result is
    // `(...)`.
    if (startOffsetInChunk >= endOffsetInChunk) return "(...)"

    val textInParens = text.subSequence(startOffsetInChunk.toInt(), endOffsetInChunk.toInt())

    // Multi-line bodies keep only their first line: `(a,\n b)` becomes `(a,...)`.
    return if (textInParens.contains('\n')) {
        "(${textInParens.takeWhile { it != '\n' }}...)"
    } else {
        "($textInParens)"
    }
}

/**
 * The `when` returns true on the first child that is neither whitespace nor the first predicate
 * match; later matches are returned like any other child.
 */
private fun SyntaxNode.findFirstNonWsChildAfter(
    whitespaces: TokenSet = CppTokenTypes.WHITESPACES,
    skipPredicate: (SyntaxNode) -> Boolean,
): SyntaxNode? {
    var isSkipped = false
    return findFirstChild { node ->
        when {
            node.type as? IElementType in whitespaces -> false // skip predicate is not called on whitespaces
            !isSkipped && skipPredicate(node) -> {
                isSkipped = true
                false
            }
            else -> true
        }
    }
}

/**
 * Mirror of the forward finder, scanning from the last child, so it yields the last non-whitespace
 * child before the closing bracket.
 */
private fun SyntaxNode.findLastNonWsChildBefore(
    whitespaces: TokenSet = CppTokenTypes.WHITESPACES,
    skipPredicate: (SyntaxNode) -> Boolean,
): SyntaxNode? {
    var isSkipped = false
    return findLastChild { node ->
        when {
            node.type as? IElementType in whitespaces -> false // skip predicate is not called on whitespaces
            !isSkipped && skipPredicate(node) -> {
                isSkipped = true
                false
            }
            else -> true
        }
    }
}

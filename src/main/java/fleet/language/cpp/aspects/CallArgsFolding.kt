/*
 * Folds a call-argument node over its full text range and takes the placeholder from
 * getParenPlaceholderText with LPAR and RPAR.
 */
package fleet.language.cpp.aspects

import andel.text.TextRange
import com.cpp.lexer.CppTokenTypes
import fleet.ast.textRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.FoldableNodeAspect

object CallArgsFolding : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode): List<TextRange> =
    listOf(node.textRange)

  /**
   * The return type is nullable, so this placeholder may be null.
   */
  override fun placeholder(node: SyntaxNode): String? = node.getParenPlaceholderText(CppTokenTypes.LPAR, CppTokenTypes.RPAR)
}

/*
 * Configures auto-pairing of angle brackets in C++. Only TokenType.WHITE_SPACE counts as
 * whitespace, and a closing > is suggested only right after the template keyword.
 */
package fleet.language.cpp

import com.cpp.lexer.CppKeywordElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.LAngleBraceNodeAspect

internal object LAngle : LAngleBraceNodeAspect(
  leftBraceNodeType = CppTokenTypes.LT,
  rightBraceNodeType = CppTokenTypes.GT,
) {
  private val WHITE_SPACE_NODE_TYPES = listOf(TokenType.WHITE_SPACE)
  override fun getWhiteSpaceNodeTypes(): List<IElementType> {
    return WHITE_SPACE_NODE_TYPES
  }

  /**
   * For `template<` the previous node is a keyword with text template, so true; after an
   * identifier, as in `a <`, the type is not a keyword, so false.
   */
  override fun shouldSuggestClosing(prevElement: SyntaxNode, offset: Long): Boolean {
    return if (prevElement.type is CppKeywordElementType) {
      prevElement.text.contentEquals("template")
    } else false
  }
}

/*
 * Describes one C++ brace pair for the editor's brace handling: a node type, its partner type and
 * two flags. Closing is always suggested as visible, with each side's element-type name used as
 * the text unless a subclass overrides symbol or pairedSymbol.
 */
package fleet.language.cpp

import com.cpp.lexer.CppElementType

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.SimpleBraceNodeAspect

import noria.model.components.editor.SuggestClosing

open class CppBrace(
  override val nodeType: CppElementType,
  override val pairedNodeType: CppElementType,
  val matchReversed: Boolean = false,
  val needsReindent: Boolean = true,
) : SimpleBraceNodeAspect {

  /**
   * Simply reports matchReversed, so a pair built with matchReversed = true counts as the
   * right-hand brace.
   */
  fun isRight(): Boolean = matchReversed

  open val symbol: String
    get() = nodeType.name

  open val pairedSymbol: String
    get() = pairedNodeType.name

  override fun shouldSuggestClosing(syntaxNode: SyntaxNode): SuggestClosing {
    return SuggestClosing.Visible(symbol, pairedSymbol)
  }
}

/*
 * Defines the C++ opening brace, paired with the closing brace without reindenting, and chooses
 * which closing text to offer.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes
import com.cpp.psi.CppElementsTypes
import fleet.ast.NodeAspectMap
import fleet.ast.WhitespaceNodeAspect
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.aspects.prevSiblingSkipWhitespaces
import fleet.frontend.lang.getAspectMap
import noria.model.components.editor.SuggestClosing

internal object LBrace : CppBrace(
  nodeType = CppTokenTypes.LBRACE,
  pairedNodeType = CppTokenTypes.RBRACE,
  needsReindent = false,
) {

  /**
   * Built on first use and reused to skip whitespace siblings in the checks below.
   */
  private val wsAspectMap: NodeAspectMap<WhitespaceNodeAspect> by lazy {
    getAspectMap(WhitespaceNodeAspect.Id, WhitespaceNodeAspect::class)
  }

  /**
   * Takes Any? so a null type from a missing parent or sibling simply yields false.
   */
  private fun isClassOrStruct(t: Any?): Boolean {
    return t == CppTokenTypes.STRUCT_KEYWORD || t == CppTokenTypes.CLASS_KEYWORD
  }

  /**
   * Suggests `};` when the brace opens a class or struct body whose keyword
   * is separated from the brace by a dummy node; otherwise the plain closing brace.
   */
  override fun shouldSuggestClosing(syntaxNode: SyntaxNode): SuggestClosing =
    if (isRight()) {
      // No closing text is offered when isRight() holds.
      SuggestClosing.None
    }
    else if ((syntaxNode.prevSibling() == null) &&
             (isClassOrStruct(syntaxNode.parent()?.parent()?.type)) &&
             (syntaxNode.parent()?.prevSiblingSkipWhitespaces(wsAspectMap)?.type == CppElementsTypes.DUMMY_NODE) &&
             (isClassOrStruct(syntaxNode.parent()?.prevSiblingSkipWhitespaces(wsAspectMap)?.prevSiblingSkipWhitespaces(wsAspectMap)?.type))
    ) {
      // Appends a semicolon so the class or struct declaration is closed with `};`.
      SuggestClosing.Visible(symbol, "$pairedSymbol;")
    }
    else {
      SuggestClosing.Visible(symbol, pairedSymbol)
    }

}

/*
 * Identifies the C/C++ language, builds its parser lazily, guesses C versus C++ from a text, adds
 * a smart-mode action for the missing compilation command problem, and maps token and node types
 * to editor aspects. Language detection runs in two stages. A cheap scan of the first lines comes
 * first, then the lexer walks the tokens until one is found that only C++ uses. The parser takes
 * its whitespace and comment token sets from the shared parser definition, so the definition is
 * built whenever the parser is first used.
 */
package fleet.language.cpp

import andel.text.Text
import andel.text.charSequence
import andel.text.textLines
import com.cpp.CppParserDefinition
import com.cpp.lexer.CppTokenTypes
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.ast.CommentNodeAspect
import fleet.ast.WhitespaceNodeAspect
import fleet.cpp.common.clangSmartModeNoComplicationCommandProblemId
import fleet.frontend.lang.AspectsRegistrar
import fleet.frontend.lang.BaseStringValueNodeAspect
import fleet.frontend.lang.BraceNodeAspect
import fleet.frontend.lang.CommentNodeType
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.NodeAspectKey
import fleet.frontend.lang.NodeIndentGuideAspect
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.ValueNodeAspect
import fleet.frontend.lang.WhitespaceNodeType
import fleet.frontend.lang.WordNodeAspect
import fleet.frontend.language.DetectedLanguage
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import fleet.lang.intellij.common.MarkersIntellijParser
import fleet.lang.intellij.common.ParserFactory
import fleet.language.cpp.aspects.cppFoldableNodeMap
import fleet.language.cpp.aspects.cppPresentableNodeMap
import fleet.language.cpp.completion.cppStdHeaders
import fleet.language.cpp.parsing.CppAdaptedLexer
import fleet.language.cpp.parsing.CppNodes
import fleet.language.cpp.parsing.CppParser
import fleet.language.cpp.parsing.CppTokenTypesExt
import fleet.plugins.smartMode.common.api.SmartModeProblemDomain
import fleet.plugins.smartMode.frontend.api.Availability
import fleet.plugins.smartMode.frontend.api.SmartModeProblemActionEntity
import fleet.plugins.smartMode.frontend.api.registerSmartModeProblemAction
import fleet.util.openmap.SerializableOpenMap
import noria.model.ActionId
import noria.model.PerformScope
import noria.windowManagement.extensions.openUrl
import noria.windowManagement.extensions.windowManager

val cppLanguageId: LanguageId = LanguageId("C/C++")

/**
 * Read by cppParser for its whitespace and comment token sets, so it is created on the first use
 * of either value.
 */
val cppParserDefinition: CppParserDefinition by lazy { CppParserDefinition() }
val cppParser: MarkersIntellijParser by lazy {
  ParserFactory.createMarkerParser(
    CppParser(),
    ::CppAdaptedLexer,
    true,
    cppParserDefinition.whitespaceTokens,
    cppParserDefinition.commentTokens,
    cppHighlightingLexerExtender,
  )
}

internal val CppMediaType = MediaType("text", "cpp")
internal val CMediaType = MediaType("text", "c")
internal val CudaMediaType = MediaType("text", "cuda")

/**
 * Tells C from C++ by the included headers and by tokens only C++ has.
 * Returns null when none of the first 200 lines starts with `#include`.
 */
internal fun detectCppLanguage(text: Text): DetectedLanguage? {
  val isPossiblyC = text.view().textLines().take(200).any { it.asCharSequence().startsWith("#include") }
  if (!isPossiblyC) {
    return null
  }
  // Unknown survives only if the lexer never yields an include directive. C is provisional and
  // later C++ evidence replaces it. Cpp ends the loop, so it is final.
  var detectedLanguage: FoundLanguage = FoundLanguage.Unknown
  CppAdaptedLexer().apply {
    start(text.view().charSequence())
    // A null token type marks the end of input.
    advanceLexerLoop@ while (tokenType != null) {
      val ttype = tokenType
      when {
        ttype == CppTokenTypes.INCLUDE_DIRECTIVE || ttype == CppTokenTypes.INCLUDE_NEXT_DIRECTIVE -> {
          advance()
          while (tokenType in CppTokenTypes.WHITESPACES) advance()
          // The header token's text after skipping whitespace, e.g. `<vector>` or `"foo.h"`.
          val headerWithoutWhitespaces = tokenText.trim()
          val isSystemHeader =
            headerWithoutWhitespaces.startsWith('<') && headerWithoutWhitespaces.endsWith('>')
          // `#include <vector>` gives "<vector>", which is a system header, trimmed to "vector"
          // and looked up in cppStdHeaders, so the result is Cpp. `#include "foo.h"` or
          // `<stdio.h>` (if absent from the set) gives C.
          val isCppStdlibHeader =
            tokenType == CppTokenTypes.HEADER_PATH_LITERAL &&
            isSystemHeader &&
            headerWithoutWhitespaces.trim('<', '>') in cppStdHeaders
          if (isCppStdlibHeader) {
            detectedLanguage = FoundLanguage.Cpp
            break@advanceLexerLoop
          }
          else {
            // Skipping the advance at the bottom means the header token itself goes through the
            // `when` before the lexer moves on.
            detectedLanguage = FoundLanguage.C
            // the header token is examined again on the next iteration
            continue@advanceLexerLoop
          }
        }
        // A template keyword counts as C++ only when "<" follows, whitespace aside; otherwise the
        // token after the keyword is examined on the next iteration without being skipped.
        ttype == CppTokenTypesExt.TEMPLATE_KEYWORD -> {
          // Whitespace after the keyword is skipped so that `template <` and `template<` are
          // treated alike.
          advance()
          while (tokenType in CppTokenTypes.WHITESPACES) advance()
          if (tokenType == CppTokenTypes.LT) {
            detectedLanguage = FoundLanguage.Cpp
            break@advanceLexerLoop
          }
          continue@advanceLexerLoop
        }
        // The `.*`, `->*` and `<=>` operator tokens settle the result as C++ straight away.
        ttype == CppTokenTypes.DOT_MUL || ttype == CppTokenTypes.DEREF_MUL || ttype == CppTokenTypesExt.SPACESHIP -> {
          detectedLanguage = FoundLanguage.Cpp
          break@advanceLexerLoop
        }
        (ttype == CppTokenTypes.ANDAND && tokenText == "and") ||
        (ttype == CppTokenTypes.ANDEQ && tokenText == "and_eq") ||
        (ttype == CppTokenTypes.AND && tokenText == "bitand") ||
        (ttype == CppTokenTypes.OR && tokenText == "bitor") ||
        (ttype == CppTokenTypes.TILDE && tokenText == "compl") ||
        (ttype == CppTokenTypes.EXCL && tokenText == "not") ||
        (ttype == CppTokenTypes.EXCLEQ && tokenText == "not_eq") ||
        (ttype == CppTokenTypes.OROR && tokenText == "or") ||
        (ttype == CppTokenTypes.OREQ && tokenText == "or_eq") ||
        (ttype == CppTokenTypes.XOR && tokenText == "xor") ||
        (ttype == CppTokenTypes.XOREQ && tokenText == "xor_eq") ||
        (ttype == CppTokenTypes.LBRACE && tokenText == "<%") ||
        (ttype == CppTokenTypes.RBRACE && tokenText == "%>") ||
        (ttype == CppTokenTypes.LBRACKET && tokenText == "<:") ||
        (ttype == CppTokenTypes.RBRACKET && tokenText == ":>") ||
        (ttype == CppTokenTypes.HASH && tokenText == "%:") ||
        (ttype == CppTokenTypes.HASHHASH && tokenText == "%:%:")
        -> {
          // These pairs match an operator or bracket token whose text is a word spelling or
          // digraph, e.g. ANDAND with text "and" or LBRACE with "<%". A plain `&&` or `{` matches
          // nothing here.
          detectedLanguage = FoundLanguage.Cpp
          break@advanceLexerLoop
        }
      }
      // The bottom step for tokens that no branch consumed. The include and template branches have
      // already advanced, so they jump past it with continue.
      advance()
    }
  }

  // The internal FoundLanguage value is converted into the DetectedLanguage the caller receives.
  return detectedLanguage.detectedLanguage
}

internal fun ContributionScope.createConfigureProjectFix() {
  // The problem-domain map argument is ignored. The action only opens the help article, doing so
  // inside a saga on the perform scope's coroutine scope.
  val openHelpArticleAction: PerformScope.(SerializableOpenMap<SmartModeProblemDomain>) -> Unit = { _ ->
    coroutineScope.saga {
      windowManager().openUrl("https://www.jetbrains.com/help/fleet/getting-started-with-cpp-in-fleet.html#prepare-compdb")
    }
  }

  // Registers the action under a fixed id and title. The returned handle is what the entity below
  // stores.
  val problemAction = registerSmartModeProblemAction(
    this@createConfigureProjectFix,
    ActionId("configure-compilation-database"),
    "Configure Compilation Database",
    openHelpArticleAction
  )

  // The entity links the action to the clang "no compilation command" problem id. The action shows
  // in the smart-mode popup, ordered first with 0, under the title "Configure…".
  new(SmartModeProblemActionEntity) {
    it[SmartModeProblemActionEntity.availabilityAttr] = Availability.SmartModePopup
    it[SmartModeProblemActionEntity.orderAttr] = 0
    it[SmartModeProblemActionEntity.titleAttr] = "Configure…"
    it[SmartModeProblemActionEntity.smartModeProblemIdAttr] = clangSmartModeNoComplicationCommandProblemId
    it[SmartModeProblemActionEntity.actionAttr] = problemAction
  }
}

/**
 * Each registration keys an aspect factory by aspect kind and token or node type, so a type listed
 * in several sets gets one aspect per kind.
 */
fun AspectsRegistrar.cppNodeAspects() {
  CppTokenTypes.COMMENTS.types.forEach { commentType ->
    register(NodeAspectKey(CommentNodeAspect, commentType)) {
      CommentNodeType
    }
  }

  // Besides the usual bracket pairs, the LT and GT token types also get angle-brace aspects.
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.LBRACE)) { LBrace }
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.RBRACE)) { RBrace }
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.LPAR)) { LParen }
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.RPAR)) { RParen }
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.LBRACKET)) { LBracket }
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.RBRACKET)) { RBracket }
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.LT)) { LAngle }
  register(NodeAspectKey(BraceNodeAspect.Id, CppTokenTypes.GT)) { RAngle }

  register(NodeAspectKey(WordNodeAspect, CppTokenTypes.IDENTIFIER)) { WordNodeAspect }

  CppTokenTypes.STRING_LITERALS.types.forEach { node ->
    register(NodeAspectKey(ValueNodeAspect, node)) { BaseStringValueNodeAspect }
  }

  // Foldability comes from the table in cppFoldableNodeMap, one registration per node type.
  for ((nodeType, nodeAspect) in cppFoldableNodeMap) {
    register(NodeAspectKey(FoldableNodeAspect.Id, nodeType)) { nodeAspect }
  }

  // Every presentable node type also gets a Declaration indent guide. BLOCK_LIST gets the Regular
  // guide separately below.
  for ((nodeType, nodeAspect) in cppPresentableNodeMap) {
    register(NodeAspectKey(PresentableNodeAspect.Id, nodeType)) { nodeAspect }
    register(NodeAspectKey(NodeIndentGuideAspect.Id, nodeType)) { NodeIndentGuideAspect.Declaration }
  }

  // All whitespace token types share one whitespace aspect.
  CppTokenTypes.WHITESPACES.types.forEach { node ->
    register(NodeAspectKey(WhitespaceNodeAspect.Id, node)) { WhitespaceNodeType }
  }

  register(NodeAspectKey(NodeIndentGuideAspect.Id, CppNodes.BLOCK_LIST)) { NodeIndentGuideAspect.Regular }
}

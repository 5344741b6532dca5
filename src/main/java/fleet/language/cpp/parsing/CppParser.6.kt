package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.lang.intellij.common.PsiParser

class CppParser : PsiParser, LightPsiParser {

  private fun PsiBuilder.tryScanBaseClassList() {
    if (tryEatToken(CppTokenTypes.COLON)) {
      while (tryScanAccessSpecifier() || tryEatToken(CppTokenTypesExt.VIRTUAL_KEYWORD));
      tryParseType()
      tryEatToken(CppTokenTypes.ELLIPSIS)
      // Only a single '[' starts a bracket list or lambda here; '[[' opens an attribute, so it is
      // left untouched.
      if (tokenType == CppTokenTypes.LBRACKET && !nextIs(CppTokenTypes.LBRACKET)) {
        parseBracketListOrLambda()
      }
      while (tryEatToken(CppTokenTypes.COMMA)) {
        while (tryScanAccessSpecifier() || tryEatToken(CppTokenTypesExt.VIRTUAL_KEYWORD));
        tryParseType()
      }
    }
  }

  private fun PsiBuilder.tryScanPostTypeBindings() {
    tryScanCVQualifiers()
    tryScanDeclarationModifiers()
    continueScanVariableDeclarationList(false)
  }

  private fun PsiBuilder.scanConceptDeclaration(): CppElementType {
    eatToken()
    tryParseId()
    tryEatToken(CppTokenTypes.EQ)
    if (tokenType == CppTokenTypesExt.REQUIRES_KEYWORD) {
      eatToken()
      tryParseParenthesizedParameterList()
    }
    // The concept body is scanned as an expression statement, so the trailing ';' ends the
    // declaration.
    scanStatement(scope = DeclarationScope.Statement, isExpression = true)
    return CppNodes.CONCEPT_DECLARATION
  }
  
  private fun PsiBuilder.tryParseId() = parse(CppNodes.IDENTIFIER) { tryEatToken(CppTokenTypes.IDENTIFIER) }
  
  private fun PsiBuilder.tryParseQualifiedId() = parse(CppNodes.QUALIFIED_ID) { tryScanQualifiedId() }
  
  private fun PsiBuilder.tryScanQualifiedId(): Boolean {
    if (tokenType != CppTokenTypes.IDENTIFIER) return false
    var isParsed = false
    do {
      // Called before each mark so the raw token index read on the next line matches the builder
      // position the mark rolls back to.
      forcePsiCachesWorkaround()
      val mark = mark()
      val positionBefore = rawTokenIndex()
      tryEatToken(CppTokenTypes.IDENTIFIER)
      val nodeType = when (tokenType) {
        CppTokenTypes.COLON2X -> null
        CppTokenTypes.LT -> {
          // Template arguments followed by '::' are part of the qualifier, not a separate identifier
          forcePsiCachesWorkaround()
          val mark = mark()
          val positionBefore = rawTokenIndex()
          scanTemplateArgs()
          val isDoubleColonAfterTemplate =
            (if (tokenType != CppTokenTypes.COLON2X) false.also { mark.rollbackTo() } else true.also { mark.drop() }) && positionBefore != rawTokenIndex()
          if (isDoubleColonAfterTemplate) null
          else CppNodes.IDENTIFIER
        }
        else -> CppNodes.IDENTIFIER
      }
      // A qualifier segment followed by '::' gets no node of its own; the last segment is marked
      // IDENTIFIER, and a segment that consumed nothing leaves the result false without building a
      // node.
      isParsed = if (nodeType == null) (positionBefore != rawTokenIndex()).also { mark.drop() }
      else if (positionBefore == rawTokenIndex()) false.also { mark.drop() }
      else true.also { mark.done(nodeType) }
    } while (tryEatToken(CppTokenTypes.COLON2X))
    return isParsed
  }
  
  private fun PsiBuilder.parseIfElse(): Boolean {
    return parse(CppNodes.IF_STATEMENT) {
      eatToken()
      tryEatToken(CppTokenTypes.EXCL)
      tryEatAnyToken(CppTokenTypesExt.CONSTEXPR_KEYWORD, CppTokenTypesExt.CONSTEVAL_KEYWORD)
      tryParseArgumentsParenthList()
      // An 'else' right after the condition means the then-statement is missing; the chain is
      // still parsed.
      if (tokenType != CppTokenTypes.ELSE_KEYWORD) {
        scanStatement(scope = DeclarationScope.Statement)
      }
      while (tokenType == CppTokenTypes.ELSE_KEYWORD) {
        val parsedNode = parseT {
          eatToken()
          when {
            tryEatToken(CppTokenTypes.IF_KEYWORD) -> {
              tryParseParenthesesList()
              scanStatement(scope = DeclarationScope.Statement)
              CppNodes.ELSE_IF_BRANCH
            }
            else -> {
              scanStatement(scope = DeclarationScope.Statement)
              CppNodes.ELSE_BRANCH
            }
          }
        }
        // A plain else ends the chain
        if (parsedNode == CppNodes.ELSE_BRANCH) break
      }
    }
  }
  
  private fun PsiBuilder.parseDoWhile() = parse(CppNodes.DO_WHILE_LOOP) {
    eatToken()
    scanStatement(scope = DeclarationScope.Statement)
    if (tryEatToken(CppTokenTypes.WHILE_KEYWORD)) {
      tryParseParenthesesList()
      tryEatToken(CppTokenTypes.SEMICOLON)
    }
  }
  
  private fun PsiBuilder.parseTryCatch() = parse(CppNodes.TRY_CATCH) {
    eatToken()
    scanStatement(scope = DeclarationScope.Statement)
    // Each 'catch' gets its own node; the loop stops at the first token that is not 'catch'.
    while (tokenType == CppTokenTypes.CATCH_KEYWORD) {
      parse(CppNodes.CATCH_BRANCH) {
        eatToken()
        tryParseParenthesizedParameterList()
        scanStatement(scope = DeclarationScope.Statement)
      }
    }
  }
  
  private fun PsiBuilder.parseKOPS(type: CppKopsElement) =
    parse(type) {
      eatToken()    // eat keyword
      tryParseParenthesesList()
      scanStatement(scope = DeclarationScope.Statement)
    }
  
  private fun PsiBuilder.tryScanAlignas() {
    if (tryEatToken(CppTokenTypesExt.ALIGNAS_KEYWORD)) {
      // alignas(type) first, otherwise alignas(expression)
      val isTypeScanned = scanOrRollback {
        tryEatToken(CppTokenTypes.LPAR)
        tryParseType() && tryEatToken(CppTokenTypes.RPAR)
      }
      if (!isTypeScanned) tryParseArgumentsParenthList()
    }
  }
  
  private fun PsiBuilder.tryParseType() = parse(CppNodes.TYPE) { tryScanType() }
}

package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.lang.intellij.common.PsiParser

class CppParser : PsiParser, LightPsiParser {

  private fun scanNonTypeTemplateParam(builder: PsiBuilder) {
    tryParseType(builder)
    builder.tryEatToken(CppTokenTypes.ELLIPSIS)
    val type = CppNodes.IDENTIFIER
    builder.forcePsiCachesWorkaround()
    val builderPosition = builder.rawTokenIndex()
    val maker = builder.mark()
    do {
      builder.tryEatToken(CppTokenTypes.IDENTIFIER)
    } while (false)
    // The marker becomes an IDENTIFIER node only when a name was actually eaten; an unnamed
    // parameter such as `int` or `int...` leaves no empty node.
    if (builderPosition == builder.rawTokenIndex()) {
      maker.drop()
    }
    else {
      maker.done(type)
    }
    if (builder.tryEatToken(CppTokenTypes.EQ))
      // The default value of a non-type parameter is scanned as a statement in TemplateArgs scope,
      // so the expression stops at the template argument boundary rather than at a semicolon.
      scanStatement(builder, scope = DeclarationScope.TemplateArgs)
  }

  private fun scanTemplateTemplateParam(builder: PsiBuilder) {
    builder.eatToken()
    tryScanTemplateParams(builder)
    builder.tryEatAnyToken(CppTokenTypes.CLASS_KEYWORD, CppTokenTypesExt.TYPENAME_KEYWORD)
    builder.tryEatToken(CppTokenTypes.ELLIPSIS)
    val type = CppNodes.IDENTIFIER
    builder.forcePsiCachesWorkaround()
    val builderPosition = builder.rawTokenIndex()
    val maker = builder.mark()
    do {
      builder.tryEatToken(CppTokenTypes.IDENTIFIER)
    } while (false)
    if (builderPosition == builder.rawTokenIndex()) {
      maker.drop()
    }
    else {
      maker.done(type)
    }
    if (builder.tryEatToken(CppTokenTypes.EQ))
      // A template template parameter defaults to a template name, so its default is parsed as a
      // type rather than an expression.
      tryParseType(builder)
  }

  private fun scanExplicitConstructorOrOperator(builder: PsiBuilder): CppElementType? {
    builder.eatToken()
    tryParseArgumentsParenthList(builder)
    return when {
      // After `explicit` and an optional condition in parentheses, only a constructor or a
      // conversion operator is accepted; anything else yields null.
      isConstructorDeclarationStart(builder, DeclarationScope.Type) -> { scanConstructorDeclaration(builder); CppNodes.CONSTRUCTOR_DECLARATION }
      isOperatorStart(builder) -> { continueScanOperatorDeclaration(builder); CppNodes.OPERATOR_DECLARATION }
      else -> null
    }
  }

  private fun tryScanVariableFunctionOrOperatorDeclaration(builder: PsiBuilder, scope: DeclarationScope): CppElementType? {
    builder.forcePsiCachesWorkaround()
    val marker = builder.mark()
    val isDecltype = builder.getTokenType() == CppTokenTypesExt.DECLTYPE_KEYWORD
    var resultingType: CppElementType?
    if (!isTypeParsedSuccessfully(builder)) resultingType = null
    else if (isVariableDeclarationList(builder)) {
      continueScanVariableDeclarationList(builder)
      resultingType = CppNodes.VARIABLE_DECLARATION_LIST
    }
    else if (isOperatorStart(builder)) { continueScanOperatorDeclaration(builder); resultingType = CppNodes.OPERATOR_DECLARATION }
    else resultingType = if (isFunctionOrMethodDeclarationStart(builder)) continueScanFunctionOrMethodDeclaration(builder, scope) else null
    // A leading decltype keeps the consumed tokens even when no declaration was recognized
    if (resultingType == null && !isDecltype)
      // Rolling back restores every token eaten by the type and declaration attempts, so the
      // caller can try another construct from the same start.
      marker.rollbackTo()
    else
      marker.drop()
    return resultingType
  }

  private fun isTypeParsedSuccessfully(builder: PsiBuilder): Boolean {
    val type = CppNodes.TYPE
    builder.forcePsiCachesWorkaround()
    val builderPosition = builder.rawTokenIndex()
    val maker = builder.mark()
    if (tryScanPartialType(builder)) {
      // When the tokens after the partial type already read as a declarator list, continuing the
      // type would swallow the variable names.
      if (!isVariableDeclarationList(builder))
        continueScanningType(builder)
    }
    // An unchanged raw token index means nothing was consumed, so the marker is dropped rather
    // than closed as an empty TYPE node; callers read false as "no type here".
    return if (builderPosition == builder.rawTokenIndex()) {
      maker.drop()
      false
    } else {
      maker.done(type)
      true
    }
  }

  private fun isVariableDeclarationList(builder: PsiBuilder): Boolean {
    return isNormalVariableDeclarationListElement(builder) || isFunctionPointerStart(builder)
  }

  // Looks ahead for `(*name)` without consuming any tokens
  private fun isFunctionPointerStart(builder: PsiBuilder): Boolean {
    val point = builder.mark()
    val result = listOf(CppTokenTypes.LPAR, CppTokenTypes.MUL, CppTokenTypes.IDENTIFIER, CppTokenTypes.RPAR).all {
      builder.tryEatToken(it)
    }
    point.rollbackTo()
    return result
  }

  private fun isNormalVariableDeclarationListElement(builder: PsiBuilder): Boolean {
    val point = builder.mark()
    while (true) {
      when (builder.getTokenType()) {
        CppTokenTypes.MUL -> { builder.eatToken(); builder.skipAttribute(); builder.tryScanCVQualifiers() }
        CppTokenTypes.AND,
        CppTokenTypes.ANDAND -> { builder.eatToken(); builder.skipAttribute() }
        else -> {
          // Pointer and reference prefixes were skipped above; the declarator counts as a variable
          // only when a qualified id is followed by `{`, `[`, `;`, `=` or `,`. The mark is always
          // rolled back, so this check never consumes tokens.
          val result = if (!tryScanQualifiedId(builder)) false
          else when (builder.getTokenType()) {
            CppTokenTypes.LBRACE,
            CppTokenTypes.LBRACKET,
            CppTokenTypes.SEMICOLON,
            CppTokenTypes.EQ,
            CppTokenTypes.COMMA -> {
              true
            }
            else -> false
          }
          point.rollbackTo()
          return result
        }
      }
    }
  }

  private fun tryScanStructuredBindingElement(builder: PsiBuilder): Boolean {
    val type = CppNodes.VARIABLE_DECLARATION_ELEMENT
    builder.forcePsiCachesWorkaround()
    val builderPosition = builder.rawTokenIndex()
    val maker = builder.mark()
    do {
      builder.tryEatToken(CppTokenTypes.ELLIPSIS)
      tryParseId(builder)
    } while (false)
    return if (builderPosition == builder.rawTokenIndex()) {
      maker.drop()
      false
    }
    else {
      maker.done(type)
      true
    }
  }

  private fun continueScanFunctionOrMethodDeclaration(builder: PsiBuilder, scope: DeclarationScope): CppElementType {
    tryParseQualifiedId(builder)
    tryParseTemplateArgs(builder)
    tryScanCallableParametersAndBody(builder)
    // The same syntax becomes a method inside a type scope and a free function elsewhere.
    return if (scope == DeclarationScope.Type) CppNodes.METHOD_DECLARATION else CppNodes.FUNCTION_DECLARATION
  }

  private fun tryScanTrailingQualifiersAndAttributes(builder: PsiBuilder): Boolean {
    builder.forcePsiCachesWorkaround()
    val startPos = builder.currentOffset
    var currentPos = startPos
    do {
      tryParseAttribute(builder)
      builder.tryScanCVQualifier()
      builder.tryEatSoftKeywordCpp(CppTokenTypesExt.FINAL_KEYWORD, CppTokenTypesExt.OVERRIDE_KEYWORD)
      tryScanNoexceptSpecifier(builder)
      // The loop repeats while any round consumes input, so qualifiers may come in any order, e.g.
      // `const noexcept override`; it stops on the first round that eats nothing.
      if (currentPos != builder.currentOffset) {
        builder.forcePsiCachesWorkaround()
        currentPos = builder.currentOffset
      } else break
    }
    while (true)
    // True only if at least one attribute, qualifier, `final`/`override` or noexcept specifier was
    // consumed.
    return currentPos > startPos
  }

  private fun tryScanNoexceptSpecifier(builder: PsiBuilder) {
    if (builder.tryEatToken(CppTokenTypesExt.NOEXCEPT_KEYWORD))
      tryParseArgumentsParenthList(builder)
  }

  private fun tryScanTrailingReturnType(builder: PsiBuilder): Boolean {
    return if (builder.tryEatToken(CppTokenTypes.DEREF)) {
      tryParseType(builder)
      true
    }
    else false
  }

  private fun continueScanVariableDeclarationList(builder: PsiBuilder, eatSemicolon: Boolean = true) {
    do {
      val type = CppNodes.VARIABLE_DECLARATION_ELEMENT
      builder.forcePsiCachesWorkaround()
      val builderPosition = builder.rawTokenIndex()
      val maker = builder.mark()
      do {
        scanVariableDeclarationElement(builder)
      } while (false)
      // An element that consumed no tokens gets no node, yet a following comma still continues the
      // list.
      if (builderPosition == builder.rawTokenIndex()) {
        maker.drop()
      }
      else {
        maker.done(type)
      }
    } while (builder.tryEatToken(CppTokenTypes.COMMA))
    if (eatSemicolon)
      // Callers that end the list themselves, such as a for-statement header, pass false to leave
      // the semicolon in place.
      builder.tryEatToken(CppTokenTypes.SEMICOLON)
  }

  private fun scanVariableDeclarationElement(builder: PsiBuilder) {
    if (builder.getTokenType() == CppTokenTypes.LPAR)
      scanFunctionPointer(builder)
    else {
      do {
        when (builder.getTokenType()) {
          CppTokenTypes.MUL -> { builder.eatToken(); tryParseAttribute(builder); builder.tryScanCVQualifiers() }
          CppTokenTypes.AND,
          CppTokenTypes.ANDAND -> { builder.eatToken(); tryParseAttribute(builder) }
          else -> {
            tryParseQualifiedId(builder)
            // Each `[...]` suffix is taken in turn, so multi-dimensional arrays like `a[2][3]`
            // work; a following `{` is a brace initializer.
            while (builder.getTokenType() == CppTokenTypes.LBRACKET)
              parseBracketListOfStatements(builder)
            if (builder.getTokenType() == CppTokenTypes.LBRACE)
              parseBlockList(builder, DeclarationScope.Statement)
            break
          }
        }
      } while (true)
    }
    if (builder.getTokenType() == CppTokenTypes.EQ) {
      builder.eatToken()
      // The initializer stops before `;` so the enclosing list can handle the comma or semicolon.
      scanStatement(builder, scope = DeclarationScope.Statement, eatSemicolon = false)
    }
  }
}

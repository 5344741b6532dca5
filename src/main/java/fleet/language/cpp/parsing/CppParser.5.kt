package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.PsiParser

class CppParser : PsiParser, LightPsiParser {

  private var depth = 0

  /** Consumes the operator token and whatever follows up to the parameter list, then the rest of the declaration. */
  private fun PsiBuilder.continueScanOperatorDeclaration() {
    eatToken()
    eatUntilAny(CppTokenTypes.LPAR)
    tryParseParenthesizedParameterList()
    tryScanNoexceptSpecifier()
    tryParseAttribute()

    if (tokenType == CppTokenTypes.EQ) {
      eatToken()
      // Accepts `= default` or `= delete`; anything else after `=` is left for the trailing
      // semicolon check.
      tryEatAnyToken(CppTokenTypes.DEFAULT_KEYWORD, CppTokenTypesExt.DELETE_KEYWORD)
    }
    else {
      scanStatement(scope = DeclarationScope.Body)
    }

    tryEatToken(CppTokenTypes.SEMICOLON)
  }

  /**
   * Parses the argument list of a callable and its trailing qualifiers and body.
   */
  private fun PsiBuilder.tryScanCallableParametersAndBody() {
    tryParseParenthesizedParameterList()

    tryScanTrailingQualifiersAndAttributes()
    tryScanTrailingReturnType()

    when (tokenType) {
      // A closing bracket or semicolon right after the signature ends the declaration without a
      // body, so only that token is eaten.
      CppTokenTypes.RBRACE, CppTokenTypes.RPAR, CppTokenTypes.RBRACKET, CppTokenTypes.SEMICOLON -> eatToken()
      else -> {
        scanStatement(scope = DeclarationScope.Body)
      }
    }
  }

  private fun PsiBuilder.scanConstructorDeclaration(): CppElementType {
    /**
     * ```
     * ((attribute)?)*
     *   foo<1>::bar::type::type(){}
     * ^                           ^
     * ```
     */
    forcePsiCachesWorkaround()
    // The offset is sampled after forcePsiCachesWorkaround so that currentOffset reflects the
    // builder's real position before each attribute attempt.
    var currentPos = currentOffset
    while (tryParseAttribute()) {
      // Stops when tryParseAttribute reports success but the offset did not move, so a zero-width
      // match cannot loop forever.
      if (currentPos == currentOffset)
        break

      forcePsiCachesWorkaround()
      currentPos = currentOffset
    }

    while (tokenType == CppTokenTypes.IDENTIFIER) {
      // An identifier directly followed by `(` is the constructor name itself; any other
      // identifier is a qualifier segment such as `foo<1>::bar::`, scanned as a type.
      if (nextIs(CppTokenTypes.LPAR)) {
        tryParseId()
        break
      }

      tryScanType(false)
      tryEatToken(CppTokenTypes.COLON2X)
    }

    tryParseParenthesizedParameterList()

    tryScanTrailingQualifiersAndAttributes()
    tryScanConstructorInitializerList()

    if (tokenType == CppTokenTypes.EQ) {
      eatToken()
      // `= default`, `= delete` or `= 0`
      tryEatToken(CppTokenTypes.DEFAULT_KEYWORD)
      || tryEatToken(CppTokenTypesExt.DELETE_KEYWORD)
      || tryEatToken(CppTokenTypes.INTEGER_LITERAL)
    }
    else {
      scanStatement(scope = DeclarationScope.Body)
    }

    tryEatToken(CppTokenTypes.SEMICOLON)

    return CppNodes.CONSTRUCTOR_DECLARATION
  }

  private fun PsiBuilder.tryScanConstructorInitializerList() {
    // The initializer list exists only when a single colon follows the parameter list and
    // qualifiers; each entry is a type or member name followed by a parenthesized or braced
    // argument list.
    if (tryEatToken(CppTokenTypes.COLON))
      parse(CppNodes.CLASS_INITIALIZER_LIST) {
        do {
          tryScanType()

          when (tokenType) {
            CppTokenTypes.LPAR -> tryParseArgumentsParenthList()
            CppTokenTypes.LBRACE -> parseBlockList(DeclarationScope.Statement)
            else -> eatToken()
          }
        }
        while (tryEatToken(CppTokenTypes.COMMA))
      }
  }

  private fun PsiBuilder.scanDestructorDeclaration(): CppElementType {
    // Skips qualifier segments until the `~` that starts the destructor name; the loop relies on a
    // `~` appearing before the end of input.
    while (tokenType != CppTokenTypes.TILDE) {
      tryScanType(false)
      tryEatToken(CppTokenTypes.COLON2X)
    }

    eatToken()
    tryParseId()

    tryParseParenthesizedParameterList()

    tryScanTrailingQualifiersAndAttributes()

    if (tokenType == CppTokenTypes.EQ) {
      eatToken()
      // `= default`, `= delete` or `= 0`
      tryEatToken(CppTokenTypes.DEFAULT_KEYWORD)
      || tryEatToken(CppTokenTypesExt.DELETE_KEYWORD)
      || tryEatToken(CppTokenTypes.INTEGER_LITERAL)
    }
    else {
      scanStatement(scope = DeclarationScope.Body)
    }

    tryEatToken(CppTokenTypes.SEMICOLON)

    return CppNodes.DESTRUCTOR_DECLARATION
  }

  private fun PsiBuilder.scanEnumOrEnumClass(): CppElementType {
    eatToken()

    tryEatToken(CppTokenTypes.CLASS_KEYWORD)
    tryScanAttributes()

    tryParseId()

    if (tokenType == CppTokenTypes.COLON) {
      eatToken()
      tryParseType()
    }

    tryParseBlockList {
      scanEnumCases()
    }

    tryScanPostTypeBindings()
    tryEatToken(CppTokenTypes.SEMICOLON)

    return CppNodes.ENUM_DECLARATION
  }

  private fun PsiBuilder.scanEnumCases() {
    if (tokenType == CppTokenTypes.RBRACE)
      return

    while (true) {
      // Skips leading junk until a token that can begin or separate an enum case; Abort means a
      // closing brace or the end of input was reached first.
      if (tokenType in setOf(CppTokenTypes.IDENTIFIER, CppTokenTypes.COMMA, CppTokenTypes.SEMICOLON))
        break

      if (skipBadEnumMemberListTokens(CppTokenTypes.IDENTIFIER) == PostSkipAction.Abort)
        return
    }

    parseEnumCase()

    // Each pass either consumes separators and parses a case, or skips bad tokens up to the next
    // comma; this ordering guarantees progress toward the closing brace.
    while (tokenType != CppTokenTypes.RBRACE) {
      if (tokenType in setOf(CppTokenTypes.IDENTIFIER, CppTokenTypes.COMMA, CppTokenTypes.SEMICOLON)) {
        tryEatToken(CppTokenTypes.SEMICOLON)
        tryEatToken(CppTokenTypes.COMMA)

        if (tokenType == CppTokenTypes.RBRACE)
          return

        if (tokenType == CppTokenTypes.IDENTIFIER)
          parseEnumCase()
      }
      else {
        if (skipBadEnumMemberListTokens(CppTokenTypes.COMMA) == PostSkipAction.Abort)
          return
      }
    }
  }

  private fun PsiBuilder.parseEnumCase() = parse(CppNodes.ENUM_CASE) {
    tryParseId()

    if (tryEatToken(CppTokenTypes.EQ))
      scanStatement(scope = DeclarationScope.Statement)

    // Any tokens left after the initializer are swallowed into this case node so that the next
    // case starts at a terminator.
    while (!isEnumMemberTerminator(tokenType)) eatToken()
  }

  /**
   * Returns right away if the current token is [expectedNext]. Otherwise skips tokens until a comma, semicolon or
   * identifier (continue) or a closing brace or the end of input (abort); the stopping token is not consumed.
   */
  private fun PsiBuilder.skipBadEnumMemberListTokens(expectedNext: IElementType): PostSkipAction {
    if (tokenType == expectedNext)
      return PostSkipAction.Continue

    // Uses identity comparison with null because the token type is null at the end of input, which
    // ends skipping with Abort.
    while (tokenType != CppTokenTypes.RBRACE && tokenType !== null) {
      when (tokenType) {
        CppTokenTypes.COMMA, CppTokenTypes.SEMICOLON -> {
          return PostSkipAction.Continue
        }
        CppTokenTypes.IDENTIFIER -> return PostSkipAction.Continue
      }

      eatToken()
    }

    return PostSkipAction.Abort
  }

  /**
   * Parses classes, structs and unions.
   */
  private fun PsiBuilder.tryScanClassStructOrUnion(isInTypedef: Boolean): CppElementType? {
    val nodeType = when (tokenType) {
      CppTokenTypes.CLASS_KEYWORD -> CppNodes.CLASS_DECLARATION
      CppTokenTypes.STRUCT_KEYWORD -> CppNodes.STRUCT_DECLARATION
      CppTokenTypesExt.UNION_KEYWORD -> CppNodes.UNION_DECLARATION
      else -> return null
    }
    eatToken()

    tryScanAttributesWithAlignas()
    tryParseId()
    tryScanTemplateArgs()

    tryEatSoftKeywordCpp(CppTokenTypesExt.FINAL_KEYWORD)

    tryScanBaseClassList()
    tryParseBlockList(DeclarationScope.Type)

    // Inside a typedef the declarators and semicolon belong to the typedef, so they are left for
    // the caller.
    if (!isInTypedef) {
      tryScanPostTypeBindings()
      tryEatToken(CppTokenTypes.SEMICOLON)
    }

    return nodeType
  }
}

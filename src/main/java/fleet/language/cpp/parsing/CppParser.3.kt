package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.lang.intellij.common.PsiParser

class CppParser : PsiParser, LightPsiParser {
  private var depth = 0

  private enum class TyparType {
    Type,
    NonType,
    Template
  }

  /* ***************** Declarations ********************* */

  private fun PsiBuilder.scanStructuredBindingDeclaration(): CppElementType {
    forcePsiCachesWorkaround()
    val startTokenIndex = rawTokenIndex()
    val marker = mark()
    tryScanCVQualifiers()
    tryEatToken(CppTokenTypes.AUTO_KEYWORD)
    tryEatAnyToken(CppTokenTypes.AND, CppTokenTypes.ANDAND)
    // A TYPE node is only created when at least one of cv-qualifiers, `auto` or `&`/`&&` was
    // consumed; an empty marker would produce a zero-width node.
    if (startTokenIndex == rawTokenIndex()) {
      marker.drop()
    } else {
      marker.done(CppNodes.TYPE)
    }
    tryEatToken(CppTokenTypes.LBRACKET)
    do {
      tryScanStructuredBindingElement()
    } while (tryEatToken(CppTokenTypes.COMMA))
    tryEatToken(CppTokenTypes.RBRACKET)
    tryEatToken(CppTokenTypes.EQ)
    // The initializer is scanned as a statement, so it consumes the trailing semicolon.
    scanStatement(scope = DeclarationScope.Statement)

    return CppNodes.STRUCTURED_BINDING_DECLARATION
  }

  private fun PsiBuilder.scanTypedefDeclaration(): CppElementType {
    eatToken()
    tryScanType()

    val peek = tokenType
    if (peek == CppTokenTypes.IDENTIFIER) {
      tryParseId()
    } else if (peek == CppTokenTypes.LPAR) {
      scanFunctionPointer()
    } else if (peek == CppTokenTypes.STRUCT_KEYWORD) {
      // Anonymous struct case (possibly without identifier) in typedef
      forcePsiCachesWorkaround()
      val startTokenIndex = rawTokenIndex()
      val marker = mark()
      val actualNodeType = tryScanClassStructOrUnion(true)

      if (actualNodeType == null) {
        marker.drop()
      } else {
        // Same rule as for structured bindings: a class marker that covered no tokens is dropped
        // rather than closed.
        if (startTokenIndex == rawTokenIndex()) {
          marker.drop()
        } else {
          marker.done(actualNodeType)
        }
      }
      tryParseId()
    }
    tryEatToken(CppTokenTypes.SEMICOLON)

    return CppNodes.TYPEDEF_DECLARATION
  }

  private fun PsiBuilder.scanFunctionPointer() {
    // (*f)(int)
    // int (*f)(int)
    // unsigned int (*f)(int)
    eatToken() // (
    tryEatToken(CppTokenTypes.MUL) // *
    tryParseId()
    tryEatToken(CppTokenTypes.RPAR)
    tryParseParenthesizedParameterList()
  }

  private fun PsiBuilder.scanExternDeclaration(scope: DeclarationScope): CppElementType? {
    eatToken() // extern
    tryEatAnyToken(*CppTokenTypes.STRING_LITERALS.types) // "C" or "C++"
    if (tokenType == CppTokenTypes.LBRACE) {
      parseBlockList(scope)
    } else {
      tryParseDeclaration(scope)
    }
    // The extern wrapper itself gets no node; the linkage block or the single declaration is
    // parsed in the caller's scope.
    return null
  }

  private fun PsiBuilder.tryScanDeclarationModifiers(): Boolean {
    forcePsiCachesWorkaround()
    val offset = currentOffset
    var offset2 = currentOffset
    while (tryEatAnyToken(
        CppTokenTypesExt.STATIC_KEYWORD, CppTokenTypesExt.CONSTEXPR_KEYWORD, CppTokenTypesExt.CONSTEVAL_KEYWORD,
        CppTokenTypesExt.CONSTINIT_KEYWORD, CppTokenTypesExt.INLINE_KEYWORD, CppTokenTypesExt.FRIEND_KEYWORD,
        CppTokenTypesExt.VIRTUAL_KEYWORD, CppTokenTypesExt.MUTABLE_KEYWORD)
    ) {
      // Stop if the token stream made no progress
      if (offset2 == currentOffset)
        break
      forcePsiCachesWorkaround()
      offset2 = currentOffset
    }
    // True only if at least one modifier moved the position forward.
    return offset2 > offset
  }

  private fun PsiBuilder.scanAccessSpecifier(): CppElementType {
    eatToken()
    tryEatToken(CppTokenTypes.COLON)

    return CppNodes.ACCESS_SPECIFIER
  }

  private fun PsiBuilder.scanTemplateDeclaration(): CppElementType {
    eatToken()  // template

    tryScanTemplateParams()
    tryScanRequiresClause()

    return CppNodes.TEMPLATE_DECLARATION
  }

  /* ***************** Templates ************** */

  private fun PsiBuilder.tryScanRequiresClause(): Boolean {
    if (tryEatToken(CppTokenTypesExt.REQUIRES_KEYWORD)) {
      tryScanRequiresClauseExpression()
      return true
    }
    return false
  }

  // Scans expression parts joined by operators or member access
  private fun PsiBuilder.tryScanRequiresClauseExpression() {
    if (!tryScanUnambiguousExpressionPart())
      return

    while (true) {
      val tt = tokenType
      when {
        tt in CppTokenTypesExt.CALL_CHAIN_DELIMITERS -> {
          // `.`, `->` or `::` continue the clause only when a member name or `template` follows;
          // otherwise the clause ends before the delimiter.
          if (!nextIs(CppTokenTypes.IDENTIFIER) && !nextIs(CppTokenTypesExt.TEMPLATE_KEYWORD))
            return
        }
        tt in CppTokenTypes.OPERATORS -> eatToken()
        else -> return
      }
      tryScanUnambiguousExpressionPart()
    }
  }


  private fun PsiBuilder.isTemplateRBracket(isRBracketBeforeThis: Boolean): Boolean {
    val type = peekToken()
    return if (type == CppTokenTypes.GT) {
      // This is for `Alias<Foo<Bar>>`
      if (isRBracketBeforeThis) {
        true
      } else {
        val point = mark()
        // A `>` directly followed by whitespace ends a template argument list, as in `template
        // <typename T1, typename T2> class Alias`; otherwise the check recurses once with the flag
        // set, so `>>` in `Alias<Foo<Bar>>` counts as two closing brackets.
        val isWhitespaceBetweenThem = rawLookup(1) in CppTokenTypes.WHITESPACES
        val lookResult = if (isWhitespaceBetweenThem) { // This is for case of declaration: template <typename T1, typename T2> class Alias
          true
        } else {
          isTemplateRBracket(true)
        }
        // The lookahead is only a probe: rolling back restores the token position, so the caller
        // still consumes the `>` itself.
        point.rollbackTo()
        lookResult
      }
    } else {
      // A literal or an expression-only keyword after the token means it is a comparison operator,
      // not a closing angle bracket.
      !(type in CppTokenTypes.STRING_LITERALS
      || type in CppTokenTypes.NUMERIC_LITERALS || type in CppTokenTypesExt.EXPRESSION_REMAPPABLE_KEYWORDS
      || type == CppTokenTypesExt.SIZEOF_KEYWORD || type == CppTokenTypesExt.STATIC_ASSERT_KEYWORD
          || type == CppTokenTypesExt.NEW_KEYWORD || type == CppTokenTypesExt.ALIGNOF_KEYWORD
          || type in CppTokenTypesExt.CAST_KEYWORDS || type in CppTokenTypesExt.EXPRESSION_REMAPPABLE_KEYWORDS)
    }
  }

  private fun PsiBuilder.tryScanTemplateParams() {
    if (tryEatToken(CppTokenTypes.LT)) {
      // The fallback is captured before the depth counter rises, so deeply nested template lists
      // are consumed wholesale instead of recursing further.
      val ifTooDeep = eatAll
      depth += 1
      if (tooDeep) {
        ifTooDeep(this)
        // Every exit from this function undoes its increment, so `depth` stays balanced even on
        // the too-deep path.
        depth -= 1
        return
      }
      do {
        tryParseTemplateParam()
      } while (tryEatToken(CppTokenTypes.COMMA))
      tryEatToken(CppTokenTypes.GT)
      depth -= 1
    }
  }

  private fun PsiBuilder.tryParseTemplateParam(): Boolean = parse(CppNodes.TEMPLATE_PARAM) {
    val paramType =
      when (tokenType) {
        CppTokenTypesExt.TYPENAME_KEYWORD -> {
          // Peeks past `typename` and an optional name to classify the parameter, then rolls back
          // so the chosen scanner starts again at the keyword.
          val point = mark()
          eatToken() // typename
          val type =
            if (tokenType == CppTokenTypes.ELLIPSIS) TyparType.Type
            else {
              tryEatToken(CppTokenTypes.IDENTIFIER)
              // `typename T` followed by `=`, `,` or `>` declares a type parameter; anything else,
              // such as `typename T::value x`, is read as a non-type parameter.
              if (tokenType == CppTokenTypes.EQ || tokenType == CppTokenTypes.COMMA ||
                  tokenType == CppTokenTypes.GT) TyparType.Type
              else TyparType.NonType
            }
          point.rollbackTo()
          type
        }
        CppTokenTypes.CLASS_KEYWORD -> TyparType.Type
        CppTokenTypesExt.TEMPLATE_KEYWORD -> TyparType.Template
        else -> TyparType.NonType
      }

    when (paramType) {
      TyparType.Type -> scanTypeTemplateParam()
      TyparType.NonType -> scanNonTypeTemplateParam()
      TyparType.Template -> scanTemplateTemplateParam()
    }
  }

  private fun PsiBuilder.scanTypeTemplateParam() {
    eatToken() // typename|class

    tryEatToken(CppTokenTypes.ELLIPSIS)

    parse(CppNodes.IDENTIFIER) {
      tryEatToken(CppTokenTypes.IDENTIFIER)
    }

    if (tryEatToken(CppTokenTypes.EQ)) {
      tryParseType()
    }
  }
}

package fleet.language.cpp.parsing

import com.cpp.lexer.CppTokenTypes.Companion.CLASS_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.COLON2X
import com.cpp.lexer.CppTokenTypes.Companion.COMMA
import com.cpp.lexer.CppTokenTypes.Companion.DEREF
import com.cpp.lexer.CppTokenTypes.Companion.DOT
import com.cpp.lexer.CppTokenTypes.Companion.ENUM_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.GT
import com.cpp.lexer.CppTokenTypes.Companion.IDENTIFIER
import com.cpp.lexer.CppTokenTypes.Companion.LBRACKET
import com.cpp.lexer.CppTokenTypes.Companion.LPAR
import com.cpp.lexer.CppTokenTypes.Companion.LT
import com.cpp.lexer.CppTokenTypes.Companion.NUMERIC_LITERALS
import com.cpp.lexer.CppTokenTypes.Companion.RPAR
import com.cpp.lexer.CppTokenTypes.Companion.STRING_LITERALS
import com.cpp.lexer.CppTokenTypes.Companion.STRUCT_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.TILDE
import com.cpp.lexer.CppTokenTypes.Companion.TYPEDEF_KEYWORD
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.PsiParser
import fleet.language.cpp.parsing.CppNodes.CALL_ARGS_LIST
import fleet.language.cpp.parsing.CppNodes.FIELD_USAGE
import fleet.language.cpp.parsing.CppNodes.FUNCTION_USAGE
import fleet.language.cpp.parsing.CppNodes.LAMBDA_EXPRESSION
import fleet.language.cpp.parsing.CppNodes.TEMPLATE_ARGS
import fleet.language.cpp.parsing.CppTokenTypesExt.ACCESS_SPECIFIERS
import fleet.language.cpp.parsing.CppTokenTypesExt.ALIGNOF_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.CALL_CHAIN_DELIMITERS
import fleet.language.cpp.parsing.CppTokenTypesExt.CAST_KEYWORDS
import fleet.language.cpp.parsing.CppTokenTypesExt.CONCEPT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.EXPLICIT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.EXPRESSION_REMAPPABLE_KEYWORDS
import fleet.language.cpp.parsing.CppTokenTypesExt.EXTERN_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.NEW_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.SIZEOF_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.STATIC_ASSERT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.TEMPLATE_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.UNION_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.USING_KEYWORD

class CppParser : PsiParser, LightPsiParser {

  private var depth = 0

  // ------------------ Expression scanning ------------------

  private fun PsiBuilder.tryScanUnambiguousExpressionPart(): Boolean {
    if (tokenType in STRING_LITERALS || tokenType in NUMERIC_LITERALS) {
      eatToken()
    }
    else if (tokenType in EXPRESSION_REMAPPABLE_KEYWORDS) {
      eatToken()
    }
    else if (tokenType == IDENTIFIER) {
      // A bare identifier becomes a call when followed by '(' or '<'; otherwise only the
      // identifier is eaten.
      if (!tryScanCall()) tryEatToken(IDENTIFIER)
    }
    else if (tokenType in CALL_CHAIN_DELIMITERS) {
      // A member-access delimiter only continues the expression when a name or template keyword
      // follows; otherwise the delimiter is left for the caller.
      if (!nextIs(IDENTIFIER) && !nextIs(TEMPLATE_KEYWORD)) return false
      scanCallChain()
    }
    else if (tokenType == LBRACKET) {
      parseBracketListOrLambda()
    }
    else if (tokenType == LPAR) {
      tryParseParenthesesList()
    }
    else if (tokenType == NEW_KEYWORD) {
      scanNewExpression()
    }
    else if (tokenType == SIZEOF_KEYWORD || tokenType == STATIC_ASSERT_KEYWORD) {
      eatToken()
      tryParseArgumentsParenthList()
    }
    else if (tokenType == ALIGNOF_KEYWORD) {
      eatToken()
      tryEatToken(LPAR)
      tryParseType()
      tryEatToken(RPAR)
    }
    else if (tokenType in CAST_KEYWORDS) {
      eatToken() // Cast keyword, e.g. `const_cast`
      tryEatToken(LT)
      tryParseType()
      tryEatToken(GT)
      tryParseArgumentsParenthList()
    }
    else {
      // Returning false signals that no expression part starts here and nothing was consumed.
      return false
    }
    return true
  }

  private fun PsiBuilder.scanNewExpression() {
    eatToken() // eat new keyword
    tryParseType() // eat type
    tryParseArgumentsParenthList()
  }

  /**
   * A bracket list is parsed first; the lambda node survives only if parameters, specifiers or a
   * body follow, so plain subscripts and attribute-like lists stay unwrapped.
   */
  private fun PsiBuilder.parseBracketListOrLambda() {
    tryParse(LAMBDA_EXPRESSION) {
      parseBracketListOfStatements()

      // the lambda node is kept only if something follows the bracket list
      isProgressMade {
        tryParseTemplateArgs()
        tryScanAttributes()
        tryParseParenthesizedParameterList()
        tryScanDeclarationModifiers()
        tryScanNoexceptSpecifier()
        tryScanAttributes()
        tryScanTrailingReturnType()
        tryParseBlockList(DeclarationScope.Statement)
      }
    }
  }

  private fun PsiBuilder.scanCallChain() {
    // Each delimiter must be followed by a call or a field name; the token after the delimiter is
    // taken as a field when no call is recognized.
    while (tryEatAnyToken(DOT, DEREF, COLON2X)) {
      if (!tryScanCall()) {
        parse(FIELD_USAGE) {
          eatToken()
        }
      }
    }
  }

  /**
   * An optional template keyword is eaten even when no call follows, so a false result can still
   * mean a token was consumed.
   */
  private fun PsiBuilder.tryScanCall(): Boolean {
    tryEatToken(TEMPLATE_KEYWORD)
    return when (peekToken()) {
      LPAR -> {
        parse(FUNCTION_USAGE) {
          eatToken()
        }
        tryParseArgumentsParenthList(CALL_ARGS_LIST)
        true
      }
      // A name followed by '<' is treated as a templated call, and the template arguments are
      // scanned before the optional argument list.
      LT -> {
        parse(FUNCTION_USAGE) {
          eatToken()
        }
        scanTemplateArgs()
        tryParseArgumentsParenthList(CALL_ARGS_LIST)
        true
      }
      else -> false
    }
  }

  private fun PsiBuilder.tryParseTemplateArgs(): Boolean {
    return parse(TEMPLATE_ARGS) {
      tryScanTemplateArgs()
    }
  }

  private fun PsiBuilder.tryScanTemplateArgs(): Boolean {
    if (tokenType != LT) return false
    scanTemplateArgs()
    return true
  }

  private fun PsiBuilder.scanTemplateArgs() {
    eatToken() // eat LT
    // depth is shared with other recursive parsing; every increment here is paired with a
    // decrement on both exit paths.
    ++depth
    // Past the nesting limit the arguments are skipped as one balanced LT/GT run instead of being
    // parsed, so deeply nested templates cannot exhaust the stack. depth is restored before the
    // early return.
    if (tooDeep) {
      eatToClosingBrace(LT, GT)
      --depth
      return
    }
    // Loops until a template-bracket terminator. Each pass consumes at least one token: a parsed
    // statement, a comma, or a forced eatToken. That keeps malformed argument lists from spinning
    // forever.
    while (!isTemplateBracketsTerminator(tokenType)) {
      if (!tryParseStatement(true, DeclarationScope.TemplateArgs) &&
          !tryEatToken(COMMA)) {
        eatToken()
      }
    }
    tryEatToken(GT)
    --depth
  }

  // ------------------ Declaration parsing ------------------

  private fun PsiBuilder.tryParseDeclaration(scope: DeclarationScope): Boolean {
    val hasAttributes = tryScanAttributes()
    forcePsiCachesWorkaround(this)
    // The mark is taken after attributes, so they stay outside the declaration node. position is
    // compared later to detect whether any branch consumed tokens.
    val mark = mark()
    val position = rawTokenIndex()

    val hasModifiers = tryScanDeclarationModifiers()
    // Branch order matters: constructor and destructor detection run before the keyword-specific
    // branches. The access-specifier and template branches are skipped once modifiers were
    // consumed.
    val nodeType: IElementType? = when {
      tokenType == CONCEPT_KEYWORD -> scanConceptDeclaration()
      tokenType == USING_KEYWORD -> scanUsingDeclaration()
      tokenType == TYPEDEF_KEYWORD -> scanTypedefDeclaration()
      isConstructorDeclarationStart(scope) -> scanConstructorDeclaration()
      isDestructorDeclarationStart(scope) -> scanDestructorDeclaration()
      (scope == DeclarationScope.Type && tokenType == TILDE) -> scanDestructorDeclaration()
      tokenType == EXPLICIT_KEYWORD -> scanExplicitConstructorOrOperator()
      tokenType == ENUM_KEYWORD -> scanEnumOrEnumClass()
      tokenType == CLASS_KEYWORD -> tryScanClassStructOrUnion()
      tokenType == STRUCT_KEYWORD -> tryScanClassStructOrUnion()
      tokenType == UNION_KEYWORD -> tryScanClassStructOrUnion()
      (!hasModifiers && tokenType in ACCESS_SPECIFIERS) -> scanAccessSpecifier()
      (!hasModifiers && tokenType == TEMPLATE_KEYWORD) -> scanTemplateDeclaration()
      (tokenType == EXTERN_KEYWORD) -> scanExternDeclaration(scope)
      isStructuredBindingStart() -> scanStructuredBindingDeclaration()
      else -> tryScanVariableFunctionOrOperatorDeclaration(scope)
    }
    // Three outcomes. With no node type the mark is dropped, but consumed tokens still count as a
    // declaration. With a node type but no progress nothing is recorded. Otherwise the node covers
    // everything from the mark, which excludes the leading attributes.
    val hasDeclaration = when {
      (nodeType == null) -> {
        mark.drop()
        (position != rawTokenIndex())
      }
      (position == rawTokenIndex()) -> {
        mark.drop()
        false
      }
      else -> {
        mark.done(nodeType)
        true
      }
    }
    // Attributes alone count as progress, so callers do not retry the same tokens after they were
    // eaten.
    return hasAttributes || hasDeclaration
  }
}

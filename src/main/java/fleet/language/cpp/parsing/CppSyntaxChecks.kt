/*
 * Token predicates for the C++ parser: terminator sets for bracketed, template-argument and
 * enum-member scans, plus lookahead checks on a PsiBuilder for operator names, function
 * declarations, structured bindings and case labels. Each lookahead sets a marker before scanning,
 * and all except isOperatorStart always roll back, so the builder position is unchanged.
 */
package fleet.language.cpp.parsing

import com.cpp.lexer.CppTokenTypes

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType

/**
 * A null token type, meaning end of input, counts as a terminator here and in both sets below.
 */
internal fun IElementType?.isParenthesisTerminator() = this == null
        || this == CppTokenTypes.RPAR
        || this == CppTokenTypes.RBRACKET
        || this == CppTokenTypes.RBRACE

/**
 * This is the parenthesis set plus GT, so a closing angle bracket also ends the scan.
 */
internal fun IElementType?.isTemplateBracketsTerminator() = this == null
        || this == CppTokenTypes.GT
        || this == CppTokenTypes.RPAR
        || this == CppTokenTypes.RBRACKET
        || this == CppTokenTypes.RBRACE

internal fun IElementType?.isEnumMemberTerminator() = this == CppTokenTypes.IDENTIFIER
        || this == CppTokenTypes.COMMA
        || this == CppTokenTypes.SEMICOLON
        || this == CppTokenTypes.RBRACE
        || this == null

internal fun PsiBuilder.isOperatorStart(): Boolean = when (tokenType) {
    CppTokenTypesExt.OPERATOR_KEYWORD -> true
    CppTokenTypes.IDENTIFIER -> {
        forcePsiCachesWorkaround()
        val mark = mark()
        val position = rawTokenIndex()
        // Consumes consecutive identifiers, each optionally followed by ::, such as A::B:: before
        // operator.
        while (tryEatToken(CppTokenTypes.IDENTIFIER)) {
            tryEatToken(CppTokenTypes.COLON2X)
        }

        // On a match the mark is dropped, not rolled back, so the qualified prefix stays consumed
        // and the builder is left at the operator keyword.
        if (tokenType != CppTokenTypesExt.OPERATOR_KEYWORD) {
            mark.rollbackTo()
            false
        } else {
            mark.drop()
            position != rawTokenIndex()
        }
    }
    else -> false
}

internal fun PsiBuilder.isFunctionOrMethodDeclarationStart(): Boolean {
    val point = mark()
    val result = if (tokenType == CppTokenTypes.IDENTIFIER) {
        eatToken()

        var ended = false
        var matched = false
        while (!ended) {
            ended = true
            // Example: ns::f<int>( scans ns, then ::f, then the <int> group, and stops at ( with
            // true; x = 1 stops at = with false.
            when (tokenType) {
                CppTokenTypes.COLON2X -> {
                    eatToken()
                    tryEatToken(CppTokenTypes.IDENTIFIER)
                    ended = false
                }
                CppTokenTypes.LT -> {
                    eatToken()
                    eatToClosingBrace(CppTokenTypes.LT, CppTokenTypes.GT)
                    ended = false
                }
                CppTokenTypes.LPAR -> matched = true
                else -> matched = false
            }
        }
        matched
    } else false

    point.rollbackTo()

    return result
}

internal fun PsiBuilder.skipAttribute() {
    if (tokenType == CppTokenTypes.LBRACKET) {
        // Skip what looks like an attribute: '[' .. ']'
        eatToken()
        eatToClosingBrace(CppTokenTypes.LBRACKET, CppTokenTypes.RBRACKET)
    }
}

fun PsiBuilder.isStructuredBindingStart(): Boolean {
    val point = mark()
    tryScanCVQualifiers()

    val hasAuto = tryEatToken(CppTokenTypes.AUTO_KEYWORD)

    // Optional reference: `&` or `&&` (rvalue ref) or nothing
    tryEatAnyToken(CppTokenTypes.AND, CppTokenTypes.ANDAND)

    // For example, const auto& [a, b] matches, but auto x does not because no [ follows.
    val result = hasAuto && tokenType == CppTokenTypes.LBRACKET
    point.rollbackTo()

    return result;
}

internal fun PsiBuilder.isSwitchCaseStart(): Boolean {
    return tokenType == CppTokenTypes.CASE_KEYWORD || tokenType == CppTokenTypes.DEFAULT_KEYWORD
}

package fleet.language.cpp.parsing

import com.cpp.lexer.CppTokenTypes
import com.cpp.lexer.CppTokenTypes.Companion.AND
import com.cpp.lexer.CppTokenTypes.Companion.ANDAND
import com.cpp.lexer.CppTokenTypes.Companion.COLON
import com.cpp.lexer.CppTokenTypes.Companion.COMMA
import com.cpp.lexer.CppTokenTypes.Companion.ELLIPSIS
import com.cpp.lexer.CppTokenTypes.Companion.EQ
import com.cpp.lexer.CppTokenTypes.Companion.EXCLEQ
import com.cpp.lexer.CppTokenTypes.Companion.IDENTIFIER
import com.cpp.lexer.CppTokenTypes.Companion.LBRACKET
import com.cpp.lexer.CppTokenTypes.Companion.LPAR
import com.cpp.lexer.CppTokenTypes.Companion.MUL
import com.cpp.lexer.CppTokenTypes.Companion.RBRACKET
import com.cpp.lexer.CppTokenTypes.Companion.RPAR
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.PsiParser

class CppParser : PsiParser, LightPsiParser {

    private fun PsiBuilder.tryScanType(isQualified: Boolean = true): Boolean {
        forcePsiCachesWorkaround()
        val startPos = currentOffset
        tryScanPartialType(isQualified)
        // Runs even if the partial scan consumed nothing, so a bare "*" or "&" still counts as
        // type progress.
        continueScanningType()
        // True only when tokens were consumed; a failed partial scan followed by no declarators
        // reports false.
        return currentOffset > startPos
    }

    private fun PsiBuilder.tryScanPartialType(isQualified: Boolean = true): Boolean {
        forcePsiCachesWorkaround()
        val startPos = currentOffset
        tryScanCVQualifiers()
        tryEatToken(CppTokenTypesExt.TYPENAME_KEYWORD)
        if (tokenType == CppTokenTypesExt.DECLTYPE_KEYWORD) {
            eatToken()
            tryParseParenthesesList()
            if (isQualified) {
                // Each "::" may be followed by a name; a trailing "::" with no atom is accepted.
                while (tryEatToken(CppTokenTypes.COLON2X)) {
                    tryEatAtom()
                }
            }
        } else if (tokenType in CppTokenTypesExt.INTEGRAL_TYPE_MODIFIERS) {
            while (tokenType in CppTokenTypesExt.INTEGRAL_TYPE_MODIFIERS) {
                eatToken()
            }
            // Modifiers such as "unsigned long" may stand alone, so the trailing int or char is
            // optional.
            tryEatAnyToken(CppTokenTypes.INT_KEYWORD, CppTokenTypes.CHAR_KEYWORD)
        } else {
            tryEatAtom()
            if (isQualified) {
                while (tryEatToken(CppTokenTypes.COLON2X)) {
                    tryEatAtom()
                }
            }
        }
        return currentOffset > startPos
    }

    // Scans trailing array brackets and reference/pointer declarators of a type
    private fun PsiBuilder.continueScanningType(scanBrackets: Boolean = true) {
        while (true) {
            when (tokenType) {
                // With scanBrackets false, a "[" ends the type so the caller can treat it as
                // something else.
                LBRACKET -> if (scanBrackets) parseBracketListOfStatements() else return
                AND, ANDAND, MUL -> eatToken()
                else -> return
            }
        }
    }

    private fun PsiBuilder.tryScanAttributesWithAlignas(): Boolean = whileMakingProgress {
        tryScanAlignas()
        tryParseAttribute()

        // An identifier that is the contextual keyword final is left for the caller.
        if (tokenType == IDENTIFIER && !currentIsSoftKeywordCpp(
                CppTokenTypesExt.FINAL_KEYWORD)) {
            // Skips an identifier when it is followed by another identifier, alignas, an attribute or an argument list
            scanOrRollback {
                eatToken()
                if (
                    tokenType == IDENTIFIER && !currentIsSoftKeywordCpp(
                        CppTokenTypesExt.FINAL_KEYWORD)
                    || tokenType == CppTokenTypesExt.ALIGNAS_KEYWORD
                    || tokenType == LBRACKET && nextIs(LBRACKET)
                ) true
                else if (tokenType == LPAR) {
                    tryParseArgumentsParenthList(CppNodes.CALL_ARGS_LIST)
                    true
                } else false
            }
        }
        // Always reports success; progress is judged by whileMakingProgress from the offset, not
        // from this value.
        true
    }

    private fun PsiBuilder.tryScanAttributes(): Boolean {
        forcePsiCachesWorkaround()
        val startPos = currentOffset
        var currentPos = currentOffset
        while (tryParseAttribute()) {
            // Breaks when an attribute was recognised but consumed nothing, which would otherwise
            // repeat forever.
            if (currentPos == currentOffset) break
            forcePsiCachesWorkaround()
            currentPos = currentOffset
        }
        // True only if at least one attribute moved the offset.
        return currentPos > startPos
    }

    private fun PsiBuilder.tryParseAttribute(): Boolean = tryParse(CppNodes.ATTRIBUTE) {
        var result = false
        // Only "[[" opens an attribute; a single "[" is left untouched and yields false.
        if (tokenType == LBRACKET && nextIs(LBRACKET)) {
            eatToken()
            eatToken()
            if (tryEatToken(CppTokenTypesExt.USING_KEYWORD)) {
                tryParseId()
                tryEatToken(COLON)
            }
            tryScanAttributeList()
            // Missing closing brackets are tolerated so that an unfinished attribute still forms a
            // node.
            tryEatToken(RBRACKET)
            tryEatToken(RBRACKET)
            result = true
        }
        result
    }

    private fun PsiBuilder.tryScanAttributeList() {
        if (tryScanAttributeListElement()) {
            while (tryEatToken(COMMA)) {
                tryScanAttributeListElement()
            }
        }
    }

    private fun PsiBuilder.tryScanAttributeListElement(): Boolean =
        if (tokenType in setOf(ELLIPSIS, IDENTIFIER)) {
            eatToken()
            true
        } else false

    private fun PsiBuilder.tryParseParenthesizedParameterList(parameterType: IElementType = CppNodes.PARAMETER_DECLARATION): Boolean
        = tryParseParameterList(LPAR, RPAR, CppNodes.PARENTHESIS_LIST, parameterType)

    private fun PsiBuilder.tryParseParameterList(open: IElementType, close: IElementType, type: IElementType, parameterType: IElementType): Boolean =
        tokenType == open && parseOrRollback(type) {
            eatToken()
            whileMakingProgress {
                // A closing token ends the list, and so does end of input (null token type), so an
                // unterminated list cannot loop forever.
                if (!tryEatToken(close) && tokenType != null) {
                    parse(parameterType) {
                        tryScanCVQualifiers()
                        tryParseType()
                        tryEatToken(ELLIPSIS)
                        // skip everything up to the parameter name
                        while (tokenType != IDENTIFIER && tryScanNext(DeclarationScope.Statement, true)) {
                        }
                        tryParseId()
                        tryEatToken(ELLIPSIS)
                        // Consumes a default value after "=" up to the statement boundary.
                        if (tryEatAnyToken(EQ, EXCLEQ)) {
                            scanStatement(scope = DeclarationScope.Statement)
                        }
                    }
                    // The comma is optional, so a malformed list still advances one parameter per
                    // pass instead of stalling.
                    tryEatToken(COMMA)
                    true
                } else false
            }
            true
        }
}

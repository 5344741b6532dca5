package fleet.language.cpp.parsing

import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.PsiParser

// This excerpt of the CppParser class holds the helpers that parse bracketed, braced and
// parenthesised lists and argument lists, each guarded against excessive nesting.
// Members used here and declared elsewhere in the class: the PsiBuilder extensions scanNext and
// tryParseStatement (both with default arguments), and getTooDeep().
class CppParser : PsiParser, LightPsiParser {
    /**
     * Nesting level of the list helpers below; each helper increments it on entry and decrements
     * it on every return path, so it stays balanced.
     */
    private var depth = 0

    /**
     * Parses '[' ... ']' as a BRACKET_LIST; it returns true even when the list is unterminated.
     */
    private fun parseBracketListOfStatements(builder: PsiBuilder): Boolean {
        val elementType = CppNodes.BRACKET_LIST
        depth++
        if (getTooDeep()) {
            // Past the depth limit the list is skipped as flat tokens instead of recursing, which
            // bounds the stack on deeply nested input.
            val result = tryEatBracketsList(builder)
            depth--
            return result
        }
        forcePsiCachesWorkaround(builder)
        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        eatToken(builder)
        // Stops before a closing brace without eating it, so a missing ']' does not swallow the
        // end of the enclosing block.
        while (!builder.eof() && !tryEatAnyToken(builder, CppTokenTypes.RBRACKET) &&
            builder.tokenType != CppTokenTypes.RBRACE
        ) {
            // When no statement can be parsed, one token is eaten so that the loop always
            // advances.
            if (!builder.tryParseStatement(true, DeclarationScope.Statement, eatSemicolon = false)) {
                eatToken(builder)
            }
        }
        // If no raw token was consumed, the marker is dropped so that no empty BRACKET_LIST node
        // is produced.
        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(elementType)
        }
        depth--
        return true
    }

    private fun tryParseBlockList(builder: PsiBuilder, action: () -> Unit) : Boolean {
        if (builder.tokenType != CppTokenTypes.LBRACE) return false

        val elementType = CppNodes.BLOCK_LIST
        depth++
        if (getTooDeep()) {
            val result = tryEatBracesList(builder)
            depth--
            return result
        }
        forcePsiCachesWorkaround(builder)

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        tryEatToken(builder, CppTokenTypes.LBRACE)
        // The action must parse only the contents; the braces are consumed here, and a missing '}'
        // is tolerated.
        action()
        tryEatToken(builder, CppTokenTypes.RBRACE)

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(elementType)
        }
        depth--
        return true
    }

    private fun tryParseBlockList(builder: PsiBuilder, scope: DeclarationScope) : Boolean {
        if (builder.tokenType != CppTokenTypes.LBRACE) return false

        parseBlockList(builder, scope)
        return true
    }

    private fun parseBlockList(builder: PsiBuilder, scope: DeclarationScope) : Boolean {
        val elementType = CppNodes.BLOCK_LIST
        depth++
        if (getTooDeep()) {
            val result = tryEatBracesList(builder)
            depth--
            return result
        }
        forcePsiCachesWorkaround(builder)

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        eatToken(builder)
        // An unclosed block runs to end of input; the eof check ends the loop.
        while (!builder.eof() && !tryEatToken(builder, CppTokenTypes.RBRACE)) {
            builder.scanNext(scope, stopAtComma = true)
            // A comma separates elements; scanNext stops in front of it, so it is consumed here.
            tryEatToken(builder, CppTokenTypes.COMMA)
        }

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(elementType)
        }
        depth--
        return true
    }

    private fun tryParseParenthesesList(builder: PsiBuilder): Boolean {
        if (builder.tokenType != CppTokenTypes.LPAR) return false

        parseParenthesesList(builder)
        return true
    }

    /**
     * The caller chooses the node type, so the same helper can build parenthesised nodes of
     * several kinds.
     */
    private fun tryParseParenthesesList(builder: PsiBuilder, type: IElementType = CppNodes.PARENTHESIS_LIST, action: () -> Unit): Boolean {
        if (builder.tokenType != CppTokenTypes.LPAR) return false

        depth++
        if (getTooDeep()) {
            val result = tryEatParenthesisList(builder)
            depth--
            return result
        }
        forcePsiCachesWorkaround(builder)

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        eatToken(builder)
        action()
        tryEatToken(builder, CppTokenTypes.RPAR)

        // Only reached after '(' has been eaten, so in practice the marker is always completed.
        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(type)
        }
        depth--
        return true
    }

    private fun parseParenthesesList(builder: PsiBuilder): Boolean {
        val elementType = CppNodes.PARENTHESIS_LIST
        depth++
        if (getTooDeep()) {
            val result = tryEatParenthesisList(builder)
            depth--
            return result
        }
        forcePsiCachesWorkaround(builder)

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        eatToken(builder)
        // Unlike the other loops, this has no eof check and relies on isParenthesisTerminator to
        // end it at end of input.
        while (!isParenthesisTerminator(builder.tokenType)) {
            builder.scanNext(DeclarationScope.Statement)
        }

        tryEatToken(builder, CppTokenTypes.RPAR)

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(elementType)
        }
        depth--
        return true
    }

    private fun tryParseArgumentsParenthList(builder: PsiBuilder, type: IElementType) : Boolean {
        if (builder.tokenType != CppTokenTypes.LPAR) return false

        depth++
        if (getTooDeep()) {
            val result = tryEatParenthesisList(builder)
            depth--
            return result
        }
        forcePsiCachesWorkaround(builder)

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        eatToken(builder)
        while (!isParenthesisTerminator(builder.tokenType)) {
            // Each pass consumes a statement, a comma or one stray token, so the argument loop
            // always makes progress.
            if (!builder.tryParseStatement(true, DeclarationScope.Statement) &&
                !tryEatToken(builder, CppTokenTypes.COMMA)) {
                eatToken(builder)
            }
        }

        tryEatToken(builder, CppTokenTypes.RPAR)

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(type)
        }
        depth--
        return true
    }

}

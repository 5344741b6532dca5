package fleet.language.cpp.parsing

import com.cpp.lexer.CppPreprocessorDirectiveElementType
import com.cpp.lexer.CppTokenTypes.Companion.CASE_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.COLON
import com.cpp.lexer.CppTokenTypes.Companion.DEFAULT_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.DEREF
import com.cpp.lexer.CppTokenTypes.Companion.DO_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.FOR_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.IDENTIFIER
import com.cpp.lexer.CppTokenTypes.Companion.IF_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.INCLUDE_DIRECTIVE
import com.cpp.lexer.CppTokenTypes.Companion.INCLUDE_NEXT_DIRECTIVE
import com.cpp.lexer.CppTokenTypes.Companion.LBRACE
import com.cpp.lexer.CppTokenTypes.Companion.NAMESPACE_CPP_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.RBRACE
import com.cpp.lexer.CppTokenTypes.Companion.SEMICOLON
import com.cpp.lexer.CppTokenTypes.Companion.SWITCH_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.TRY_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.WHILE_KEYWORD
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.PsiParser
import fleet.language.cpp.parsing.CppNodes.FILE
import fleet.language.cpp.parsing.CppNodes.FOR_LOOP
import fleet.language.cpp.parsing.CppNodes.GOTO_LABEL
import fleet.language.cpp.parsing.CppNodes.NAMESPACE_DECLARATION
import fleet.language.cpp.parsing.CppNodes.PP_DIRECTIVE
import fleet.language.cpp.parsing.CppNodes.PP_INCLUDES_LIST
import fleet.language.cpp.parsing.CppNodes.SWITCH
import fleet.language.cpp.parsing.CppNodes.SWITCH_CASE
import fleet.language.cpp.parsing.CppNodes.SWITCH_CASE_STATEMENTS_BLOCK
import fleet.language.cpp.parsing.CppNodes.WHILE_LOOP
import fleet.language.cpp.parsing.CppTokenTypesExt.NOEXCEPT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.TYPENAME_KEYWORD

class CppParser : PsiParser, LightPsiParser {
    override fun parse(builder: PsiBuilder) {
        parseLight(FILE, builder)
    }

    private var depth = 0

    override fun parseLight(root: IElementType, builder: PsiBuilder) {
        when (root) {
            FILE -> {
                // The file node is created even when there is nothing to parse
                val mark = builder.mark()
                while (!builder.eof()) {
                    builder.scanNext(DeclarationScope.File)
                }
                mark.done(FILE)
            }

            else -> error("unknown root $root in parsing request")
        }
    }

    private fun PsiBuilder.scanNext(scope: DeclarationScope, stopAtComma: Boolean = false) {
        // If no declaration or statement starts here, one token is eaten anyway. This guarantees
        // progress, so the loop in parseLight always reaches eof.
        if (!tryScanNext(scope, stopAtComma)) {
            eatToken()
        }
    }

    private fun PsiBuilder.tryScanNext(scope: DeclarationScope, stopAtComma: Boolean = false): Boolean {
        if (eof()) return false

        // Every nested scan increments depth and must decrement it on each exit path. Once tooDeep
        // holds, the rest of the input is swallowed instead of recursing further, which bounds
        // stack use on deeply nested input.
        depth++
        return if (tooDeep) eatAll(this).also {
            depth--
        }
        else {
            (tryParseDeclaration(scope) || tryParseStatement(stopAtComma, scope)).also {
                depth--
            }
        }
    }

    private fun PsiBuilder.tryParseStatement(stopAtComma: Boolean, scope: DeclarationScope, eatSemicolon: Boolean = true): Boolean {
        forcePsiCachesWorkaround()
        val mark = mark()
        val offset = rawTokenIndex()
        val statementType = scanStatement(stopAtComma, scope, eatSemicolon)
        return if (statementType == null) {
            mark.drop()
            // A null type with movement still counts as success, because tokens were consumed even
            // though no node is wanted. Reporting false here would make scanNext eat a further
            // token.
            offset != rawTokenIndex()
        } else if (offset == rawTokenIndex()) {
            mark.drop()
            false
        }
        else {
            mark.done(statementType)
            true
        }

    }

    private fun PsiBuilder.scanStatement(
        stopAtComma: Boolean = true,
        scope: DeclarationScope = DeclarationScope.Body,
        eatSemicolon: Boolean = true
    ): CppStatementNode? {
        depth++
        val statementType = if (tooDeep) {
            // When too deep, the statement is still consumed up to its end but left unwrapped, so
            // the caller sees progress without any node.
            eatToEndOfStatement()
            null
        } else {
            this.scanStatementScan(scope, eatSemicolon, stopAtComma)
        }
        depth--
        return statementType
    }

    private fun PsiBuilder.tryParseUnambiguousStatement(scope: DeclarationScope): Boolean {
        forcePsiCachesWorkaround()
        val offset = currentOffset
        when (tokenType) {
            is CppPreprocessorDirectiveElementType -> parsePreprocessorDirectiveOrIncludes()

            LBRACE -> {
                parseBlockList(scope)
                // Optional trailing "noexcept -> Type;" after the block, kept only if it ends with a semicolon
                forcePsiCachesWorkaround()
                val mark = mark()
                // The token index is taken before the optional tail so the tail can be undone as a
                // whole. For example, "{...} noexcept ->" followed by an identifier and no
                // semicolon is rolled back to just after the block.
                val rawTokenIndex = rawTokenIndex()
                tryEatToken(NOEXCEPT_KEYWORD)
                if(tokenType == DEREF){
                    eatToken()
                    tryParseType()
                }
                if (tokenType != SEMICOLON) {
                    mark.rollbackTo()
                } else {
                    mark.drop()
                    if (rawTokenIndex != rawTokenIndex()) Unit
                }
            }

            NAMESPACE_CPP_KEYWORD -> parseNamespace()
            IF_KEYWORD -> parseIfElse()
            SWITCH_KEYWORD -> parseKOPS(SWITCH)
            WHILE_KEYWORD -> parseKOPS(WHILE_LOOP)
            FOR_KEYWORD -> parseKOPS(FOR_LOOP)
            DO_KEYWORD -> parseDoWhile()
            TRY_KEYWORD -> parseTryCatch()
            CASE_KEYWORD, DEFAULT_KEYWORD -> parseSwitchCase()
            TYPENAME_KEYWORD ->{
                eatToken()
                tryParseType()
            }
            IDENTIFIER -> {
                // Only "identifier :" forms a goto label. A bare identifier falls through
                // unconsumed, leaving it to the ambiguous statement path.
                if (nextIs(COLON)) {
                    forcePsiCachesWorkaround()
                    val rawTokenIndex = rawTokenIndex()
                    val labelMark = mark()
                    eatToken()
                    eatToken()
                    if(rawTokenIndex == rawTokenIndex()) labelMark.drop()
                    else labelMark.done(GOTO_LABEL)
                }
            }
        }
        // Success means the cursor moved forward. A branch that consumes nothing, such as an
        // identifier not followed by a colon, reports false so the caller can try something else.
        return currentOffset>offset

    }

    private fun PsiBuilder.parseNamespace(): Boolean {
        forcePsiCachesWorkaround()
        val rawTokenIndex = rawTokenIndex()
        val mark = mark()
        eatToken()
        tryParseQualifiedId()
        tryParseBlockList(DeclarationScope.File)
        // Counting on the raw token index, rather than on the offset, means the marker is dropped
        // only if not a single token, including whitespace or comments, was consumed.
        return if(rawTokenIndex == rawTokenIndex()){
            mark.drop()
            false
        } else{
            mark.done(NAMESPACE_DECLARATION)
            true
        }
    }

    private fun PsiBuilder.parseSwitchCase(): Boolean {
        forcePsiCachesWorkaround()
        val rawTokenIndex = rawTokenIndex()
        val mark = mark()
        eatToken()

        if (tokenType != RBRACE) {
            // "default:" has the colon immediately. "case X:" needs one token eaten. Longer
            // expressions are scanned until a colon.
            if (tokenType == COLON)
                Unit
            else if (nextIs(COLON))
                eatToken()
            else {
                parseSwitchCaseEatUntilColon()
            }
            if (tryEatToken(COLON)) {
                if (!isSwitchCaseStart()) {
                    forcePsiCachesWorkaround()
                    val statementsMark = mark()
                    val offset = rawTokenIndex()
                    // A single braced block after the label does not count as a statements block
                    var blocks = 0
                    // blocks starts at -1 for a leading brace. So "case 1: { ... }" followed by
                    // the next case gives 0, and no statements-block node wraps the lone brace
                    // block.
                    if (tokenType == LBRACE) blocks--
                    while (tryScanNext(DeclarationScope.Statement)) {
                        blocks++
                        if (isSwitchCaseStart()) {
                            break
                        }
                    }
                    // At eof the loop ends without a label, and this increment keeps a lone
                    // trailing braced block counted as a statements block.
                    if (eof()) blocks++
                    val caseBlocksType =
                        if (blocks == 0)
                            null
                        else
                            SWITCH_CASE_STATEMENTS_BLOCK
                    if (caseBlocksType == null) {
                        statementsMark.drop()
                        if (offset != rawTokenIndex()) Unit
                    }else if(offset == rawTokenIndex())statementsMark.drop()
                    else statementsMark.done(caseBlocksType)
                }
            }
        }
        return if(rawTokenIndex == rawTokenIndex()){
            mark.drop()
            false
        } else{
            mark.done(SWITCH_CASE)
            true
        }
    }

    private fun PsiBuilder.parsePreprocessorDirectiveOrIncludes(): Boolean {
        forcePsiCachesWorkaround()
        val mark = mark()
        val rawTokenIndex = rawTokenIndex()
        val elementType = when (tokenType) {
            INCLUDE_DIRECTIVE,
            INCLUDE_NEXT_DIRECTIVE,
            -> scanIncludes().run { PP_INCLUDES_LIST }

            else -> eatToNewLineCpp().run { PP_DIRECTIVE }
        }
        return if (elementType == null) {
            mark.drop()
            rawTokenIndex != rawTokenIndex()
        } else if (rawTokenIndex == rawTokenIndex()) {
            mark.drop()
            false
        } else {
            mark.done(elementType)
            true
        }
    }

    private fun PsiBuilder.scanIncludes() {
        // The loop ends at the first token that is not an include directive, including at eof.
        while (true) {
            when (tokenType) {
                INCLUDE_DIRECTIVE,
                INCLUDE_NEXT_DIRECTIVE,
                -> eatToNewLineCpp()
                else -> return
            }
        }
    }
}

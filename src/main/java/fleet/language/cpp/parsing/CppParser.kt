/*
 * Builds a tolerant PSI tree for C++ source from the token stream of a PsiBuilder. parseLight
 * wraps the whole input in a FILE node and repeatedly calls scanNext, which tries a declaration
 * first, then a statement, and otherwise calls eatToken. Declarations, statements, expressions,
 * template lists and bracketed lists are scanned by mutually recursive PsiBuilder extensions; most
 * open a marker, consume tokens and keep the marker as a node only when the raw token index moved,
 * dropping it otherwise. One depth counter is shared by the recursive entry points, and past 200
 * levels they call a bulk-consuming fallback instead of recursing. Predicates that only look ahead
 * take a marker and roll back to it, so they leave the stream where it was.
 */
package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppPreprocessorDirectiveElementType
import com.cpp.lexer.CppTokenTypes
import com.cpp.lexer.CppTokenTypes.Companion.AND
import com.cpp.lexer.CppTokenTypes.Companion.ANDAND
import com.cpp.lexer.CppTokenTypes.Companion.CASE_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.CLASS_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.COLON
import com.cpp.lexer.CppTokenTypes.Companion.COLON2X
import com.cpp.lexer.CppTokenTypes.Companion.COMMA
import com.cpp.lexer.CppTokenTypes.Companion.DEFAULT_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.DEREF
import com.cpp.lexer.CppTokenTypes.Companion.DOT
import com.cpp.lexer.CppTokenTypes.Companion.DO_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.ELLIPSIS
import com.cpp.lexer.CppTokenTypes.Companion.ENUM_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.EQ
import com.cpp.lexer.CppTokenTypes.Companion.EXCLEQ
import com.cpp.lexer.CppTokenTypes.Companion.FOR_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.GT
import com.cpp.lexer.CppTokenTypes.Companion.IDENTIFIER
import com.cpp.lexer.CppTokenTypes.Companion.IF_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.INCLUDE_DIRECTIVE
import com.cpp.lexer.CppTokenTypes.Companion.INCLUDE_NEXT_DIRECTIVE
import com.cpp.lexer.CppTokenTypes.Companion.LBRACE
import com.cpp.lexer.CppTokenTypes.Companion.LBRACKET
import com.cpp.lexer.CppTokenTypes.Companion.LPAR
import com.cpp.lexer.CppTokenTypes.Companion.LT
import com.cpp.lexer.CppTokenTypes.Companion.MUL
import com.cpp.lexer.CppTokenTypes.Companion.NAMESPACE_CPP_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.NUMERIC_LITERALS
import com.cpp.lexer.CppTokenTypes.Companion.RBRACE
import com.cpp.lexer.CppTokenTypes.Companion.RBRACKET
import com.cpp.lexer.CppTokenTypes.Companion.RPAR
import com.cpp.lexer.CppTokenTypes.Companion.SEMICOLON
import com.cpp.lexer.CppTokenTypes.Companion.STRING_LITERALS
import com.cpp.lexer.CppTokenTypes.Companion.STRUCT_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.SWITCH_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.TILDE
import com.cpp.lexer.CppTokenTypes.Companion.TRY_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.TYPEDEF_KEYWORD
import com.cpp.lexer.CppTokenTypes.Companion.WHILE_KEYWORD
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.PsiParser
import fleet.language.cpp.parsing.CppNodes.CALL_ARGS_LIST
import fleet.language.cpp.parsing.CppNodes.FIELD_USAGE
import fleet.language.cpp.parsing.CppNodes.FILE
import fleet.language.cpp.parsing.CppNodes.FOR_LOOP
import fleet.language.cpp.parsing.CppNodes.FUNCTION_USAGE
import fleet.language.cpp.parsing.CppNodes.GOTO_LABEL
import fleet.language.cpp.parsing.CppNodes.LAMBDA_EXPRESSION
import fleet.language.cpp.parsing.CppNodes.NAMESPACE_DECLARATION
import fleet.language.cpp.parsing.CppNodes.PP_DIRECTIVE
import fleet.language.cpp.parsing.CppNodes.PP_INCLUDES_LIST
import fleet.language.cpp.parsing.CppNodes.SWITCH
import fleet.language.cpp.parsing.CppNodes.SWITCH_CASE
import fleet.language.cpp.parsing.CppNodes.SWITCH_CASE_STATEMENTS_BLOCK
import fleet.language.cpp.parsing.CppNodes.TEMPLATE_ARGS
import fleet.language.cpp.parsing.CppNodes.WHILE_LOOP
import fleet.language.cpp.parsing.CppTokenTypesExt.ACCESS_SPECIFIERS
import fleet.language.cpp.parsing.CppTokenTypesExt.ALIGNOF_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.CALL_CHAIN_DELIMITERS
import fleet.language.cpp.parsing.CppTokenTypesExt.CAST_KEYWORDS
import fleet.language.cpp.parsing.CppTokenTypesExt.CONCEPT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.EXPLICIT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.EXPRESSION_REMAPPABLE_KEYWORDS
import fleet.language.cpp.parsing.CppTokenTypesExt.EXTERN_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.NEW_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.NOEXCEPT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.SIZEOF_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.STATIC_ASSERT_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.TEMPLATE_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.TYPENAME_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.UNION_KEYWORD
import fleet.language.cpp.parsing.CppTokenTypesExt.USING_KEYWORD

/**
 * Both parser entry points end in parseLight with the FILE root. The single mutable field, depth,
 * is shared by all the extension methods below; the guarded ones increment it on entry and
 * decrement it before a normal return, so an instance carries nesting state for the builder it is
 * currently walking.
 */
class CppParser : PsiParser, LightPsiParser {
    override fun parse(builder: PsiBuilder) {
        // FILE is the only root parseLight accepts; any other root reaches the error branch there.
        parseLight(FILE, builder)
    }

    /**
     * Current nesting level across the recursive scanners; tooDeep becomes true once it exceeds
     * 200. One source level can cost several units: when the declaration attempt consumes nothing,
     * a braced block reached through scanNext is counted in tryScanNext, in scanStatement and in
     * parseBlockList, three units for one pair of braces.
     */
    private var depth = 0

    override fun parseLight(root: IElementType, builder: PsiBuilder) {
        when (root) {
            FILE -> {
                // The file node is created even when there is nothing to parse
                val mark = builder.mark()
                // When a token cannot be recognized, scanNext hands it to eatToken, so the file
                // loop is not stuck on an unknown token such as a stray closing brace.
                while (!builder.eof()) {
                    builder.scanNext(DeclarationScope.File)
                }
                mark.done(FILE)
            }

            else -> error("unknown root $root in parsing request")
        }
    }

    /**
     * Used by loops that must move on: if neither a declaration nor a statement was recognized,
     * the current token is consumed by eatToken so the caller's loop continues from the next one.
     */
    private fun PsiBuilder.scanNext(scope: DeclarationScope, stopAtComma: Boolean = false) {
        if (!tryScanNext(scope, stopAtComma)) {
            eatToken()
        }
    }

    /**
     * Returns false at end of input without touching depth. Otherwise one level is counted and a
     * declaration is tried before a statement, so input such as `int x = 1;` becomes a declaration
     * node rather than a statement. Past the depth limit the result is whatever eatAll reports.
     */
    private fun PsiBuilder.tryScanNext(scope: DeclarationScope, stopAtComma: Boolean = false): Boolean {
        if (eof()) return false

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

    /**
     * Wraps the scanned statement in a node of the kind scanStatement reports. The return value
     * means "tokens were consumed": a null kind with progress still returns true without a node,
     * which happens when an unambiguous construct such as an if or a block already made its own
     * node; a kind with no progress returns false and leaves no node.
     */
    private fun PsiBuilder.tryParseStatement(stopAtComma: Boolean, scope: DeclarationScope, eatSemicolon: Boolean = true): Boolean {
        forcePsiCachesWorkaround()
        val mark = mark()
        val offset = rawTokenIndex()
        // eatSemicolon is forwarded so bracket lists can keep the `;` out of their elements.
        val statementType = scanStatement(stopAtComma, scope, eatSemicolon)
        return if (statementType == null) {
            mark.drop()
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

    /**
     * Depth-guarded wrapper around scanStatementScan. The defaults stop at a top-level comma and
     * use Body scope. Past the depth limit the rest of the statement is consumed by
     * eatToEndOfStatement and null is returned, so no statement node is made for it.
     */
    private fun PsiBuilder.scanStatement(
        stopAtComma: Boolean = true,
        scope: DeclarationScope = DeclarationScope.Body,
        eatSemicolon: Boolean = true
    ): CppStatementNode? {
        depth++
        val statementType = if (tooDeep) {
            eatToEndOfStatement()
            null
        } else {
            this.scanStatementScan(scope, eatSemicolon, stopAtComma)
        }
        depth--
        return statementType
    }

    /**
     * Dispatches on the leading token to the constructs that need no guessing: preprocessor
     * directives, blocks, namespace, control statements, case labels, `typename T` and goto
     * labels. The result compares currentOffset before and after, so an identifier not followed by
     * `:` falls through the when without consuming and the method returns false, leaving it to
     * expression scanning.
     */
    private fun PsiBuilder.tryParseUnambiguousStatement(scope: DeclarationScope): Boolean {
        forcePsiCachesWorkaround()
        val offset = currentOffset
        when (tokenType) {
            is CppPreprocessorDirectiveElementType -> parsePreprocessorDirectiveOrIncludes()

            LBRACE -> {
                // The block's items are parsed with the caller's scope, so a block in a class body
                // still sees Type scope.
                parseBlockList(scope)
                // Optional trailing "noexcept -> Type;" after the block, kept only if it ends with a semicolon
                forcePsiCachesWorkaround()
                val mark = mark()
                // The mark is taken before the optional tail so the tail can be undone as a
                // whole. For example, "{...} noexcept ->" followed by an identifier and no
                // semicolon is rolled back to just after the block.
                tryEatToken(NOEXCEPT_KEYWORD)
                if(tokenType == DEREF){
                    eatToken()
                    tryParseType()
                }
                if (tokenType != SEMICOLON) {
                    mark.rollbackTo()
                } else {
                    mark.drop()
                }
            }

            NAMESPACE_CPP_KEYWORD -> parseNamespace()
            IF_KEYWORD -> parseIfElse()
            // switch, while and for share one shape (keyword, parenthesized head, body statement)
            // and differ only in the node type passed to parseKOPS.
            SWITCH_KEYWORD -> parseKOPS(SWITCH)
            WHILE_KEYWORD -> parseKOPS(WHILE_LOOP)
            FOR_KEYWORD -> parseKOPS(FOR_LOOP)
            DO_KEYWORD -> parseDoWhile()
            TRY_KEYWORD -> parseTryCatch()
            // Reached for nested labels too, so a `case` met while scanning a case body starts its
            // own SWITCH_CASE node.
            CASE_KEYWORD, DEFAULT_KEYWORD -> parseSwitchCase()
            TYPENAME_KEYWORD ->{
                eatToken()
                tryParseType()
            }
            IDENTIFIER -> {
                // Input `done: x++;` gives a GOTO_LABEL node covering `done` and `:`; the
                // statement after it is left for the next scan. The index check drops the marker
                // if neither eatToken call moved the stream.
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
        return currentOffset>offset

    }

    /**
     * For `namespace a::b { ... }` the keyword is eaten, the name becomes a QUALIFIED_ID and the
     * braces are parsed in File scope, so members are read as top-level declarations. An anonymous
     * namespace still gets a NAMESPACE_DECLARATION node because the keyword alone moves the index.
     */
    private fun PsiBuilder.parseNamespace(): Boolean {
        forcePsiCachesWorkaround()
        val rawTokenIndex = rawTokenIndex()
        val mark = mark()
        eatToken()
        tryParseQualifiedId()
        tryParseBlockList(DeclarationScope.File)
        return if(rawTokenIndex == rawTokenIndex()){
            mark.drop()
            false
        } else{
            mark.done(NAMESPACE_DECLARATION)
            true
        }
    }

    /**
     * Trace for `case 1: a(); break;` followed by `}`: the keyword is eaten, `1` is eaten because
     * a colon follows it, the colon is eaten, and then tryScanNext reads `a();` and `break;`,
     * raising blocks to 2. At `}` tryScanNext reports no progress and the loop ends, so both
     * statements are wrapped in SWITCH_CASE_STATEMENTS_BLOCK inside SWITCH_CASE.
     */
    private fun PsiBuilder.parseSwitchCase(): Boolean {
        forcePsiCachesWorkaround()
        val rawTokenIndex = rawTokenIndex()
        val mark = mark()
        eatToken()

        // A keyword directly followed by `}` yields a SWITCH_CASE holding just the keyword.
        if (tokenType != RBRACE) {
            // `default:` has no label expression, so nothing is consumed before the colon.
            if (tokenType == COLON)
                Unit
            else if (nextIs(COLON))
                eatToken()
            else {
                // Multi-token labels, for example `case 1 + 2:`, are consumed up to the colon.
                parseSwitchCaseEatUntilColon()
            }
            if (tryEatToken(COLON)) {
                // Consecutive labels such as `case 1: case 2:` leave the first case without a
                // statements block; the next label becomes its own SWITCH_CASE.
                if (!isSwitchCaseStart()) {
                    forcePsiCachesWorkaround()
                    val statementsMark = mark()
                    val offset = rawTokenIndex()
                    // A single braced block after the label does not count as a statements block
                    var blocks = 0
                    // Worked counts: `case 1: { ... }` starts at -1, the block brings it to 0 and
                    // no statements node is made, so the braces sit directly under SWITCH_CASE;
                    // `case 1: { ... } break;` ends at 1 and gets the statements node.
                    if (tokenType == LBRACE) blocks--
                    while (tryScanNext(DeclarationScope.Statement)) {
                        blocks++
                        if (isSwitchCaseStart()) {
                            break
                        }
                    }
                    // Reaching end of input counts as one more block, so `default: {` cut off at
                    // the end (-1, then 1 for the block, then 1 for end of input) still gets a
                    // statements node.
                    if (eof()) blocks++
                    val caseBlocksType =
                        if (blocks == 0)
                            null
                        else
                            SWITCH_CASE_STATEMENTS_BLOCK
                    if (caseBlocksType == null) {
                        statementsMark.drop()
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

    /**
     * Include directives are grouped by scanIncludes into one PP_INCLUDES_LIST node; any other
     * directive becomes a PP_DIRECTIVE node reaching to the end of its line through
     * eatToNewLineCpp.
     */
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

    /**
     * Consumes a run of include and include_next directives, one line each, and returns at the
     * first token of another kind, so three adjacent `#include` lines end up in a single list
     * node.
     */
    private fun PsiBuilder.scanIncludes() {
        while (true) {
            when (tokenType) {
                INCLUDE_DIRECTIVE,
                INCLUDE_NEXT_DIRECTIVE,
                -> eatToNewLineCpp()
                else -> return
            }
        }
    }



    // ------------------ Expression scanning ------------------

    private fun PsiBuilder.tryScanUnambiguousExpressionPart(): Boolean {
        // Consumes one primary piece of an expression and returns true, or returns false for a
        // token none of the branches accepts. Callers such as scanStatementScan and
        // tryScanRequiresClauseExpression rely on false to decide whether to eat the token
        // themselves or stop.
        if (tokenType in STRING_LITERALS || tokenType in NUMERIC_LITERALS) {
            eatToken()
        }
        else if (tokenType in EXPRESSION_REMAPPABLE_KEYWORDS) {
            eatToken()
        }
        else if (tokenType == IDENTIFIER) {
            // `f(` and `f<` are handed to tryScanCall as function usages; a bare identifier is
            // eaten as a plain operand.
            if (!tryScanCall()) tryEatToken(IDENTIFIER)
        }
        else if (tokenType in CALL_CHAIN_DELIMITERS) {
            // A delimiter is taken only when a name or `template` follows it, as in `.size()` or
            // `->template get<0>()`; otherwise false is returned and the delimiter is left for the
            // caller.
            if (!nextIs(IDENTIFIER) && !nextIs(TEMPLATE_KEYWORD)) return false
            scanCallChain()
        }
        else if (tokenType == LBRACKET) {
            parseBracketListOrLambda()
        }
        else if (tokenType == LPAR) {
            // The no-argument overload is the one selected here, so the contents are scanned as
            // nested statements through parseParenthesesList.
            tryParseParenthesesList()
        }
        else if (tokenType == NEW_KEYWORD) {
            // `new int[5]` yields a TYPE node whose trailing `[5]` is parsed as a BRACKET_LIST by
            // continueScanningType.
            scanNewExpression()
        }
        else if (tokenType == SIZEOF_KEYWORD || tokenType == STATIC_ASSERT_KEYWORD) {
            eatToken()
            tryParseArgumentsParenthList()
        }
        else if (tokenType == ALIGNOF_KEYWORD) {
            eatToken()
            // alignof is scanned leniently: each parenthesis is optional and the operand is read
            // as a type.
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
            return false
        }
        return true
    }

    /**
     * For `new Foo(1, 2)` the keyword is eaten, `Foo` becomes a TYPE node and `(1, 2)` a
     * parenthesis list; a new-expression without arguments simply has no list.
     */
    private fun PsiBuilder.scanNewExpression() {
        eatToken() // eat new keyword
        tryParseType() // eat type
        tryParseArgumentsParenthList()
    }

    /**
     * The optional pieces after the capture list follow lambda syntax in order: template
     * parameters, attributes, parameters, specifiers such as mutable, noexcept, more attributes, a
     * trailing return type and the body. For `[&](int x) { return x; }` the capture list, the
     * parameter list and the body all fall inside LAMBDA_EXPRESSION, while a plain subscript `[i]`
     * keeps only its bracket list.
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

    /**
     * Called with the current token on a chain delimiter. For `.b->c(1)` the `.` is eaten and `b`
     * becomes FIELD_USAGE, then `->` is eaten and `c(1)` becomes FUNCTION_USAGE with a
     * CALL_ARGS_LIST; the loop stops at the first token that is not `.`, `->` or `::`.
     */
    private fun PsiBuilder.scanCallChain() {
        while (tryEatAnyToken(DOT, DEREF, COLON2X)) {
            if (!tryScanCall()) {
                parse(FIELD_USAGE) {
                    eatToken()
                }
            }
        }
    }

    /**
     * A leading `template` keyword is eaten first, then the token after the name decides: `(`
     * makes the name a FUNCTION_USAGE followed by a CALL_ARGS_LIST, `<` does the same with
     * template arguments scanned in between, and anything else returns false so the caller treats
     * the name as a plain identifier or field.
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
            LT -> {
                parse(FUNCTION_USAGE) {
                    eatToken()
                }
                // For `get<0>(t)`, `<0>` is scanned without its own TEMPLATE_ARGS node, then `(t)`
                // becomes the call's argument list.
                scanTemplateArgs()
                tryParseArgumentsParenthList(CALL_ARGS_LIST)
                true
            }
            else -> false
        }
    }

    /**
     * Same as tryScanTemplateArgs but wrapped in a TEMPLATE_ARGS node when anything was consumed.
     */
    private fun PsiBuilder.tryParseTemplateArgs(): Boolean {
        return parse(TEMPLATE_ARGS) {
            tryScanTemplateArgs()
        }
    }

    /**
     * Returns false without consuming unless the current token is `<`.
     */
    private fun PsiBuilder.tryScanTemplateArgs(): Boolean {
        if (tokenType != LT) return false
        scanTemplateArgs()
        return true
    }

    /**
     * Precondition: the current token is `<`. Each argument is scanned as a statement in
     * TemplateArgs scope with stopAtComma set, so in `<int, Foo<Bar>>` the comma ends the first
     * argument and a `>` that closes the list is recognized through isTemplateRBracket inside
     * scanStatementScan. Past the depth limit the rest is consumed by eatToClosingBrace instead.
     */
    private fun PsiBuilder.scanTemplateArgs() {
        eatToken() // eat LT
        ++depth
        if (tooDeep) {
            eatToClosingBrace(LT, GT)
            --depth
            return
        }
        while (!tokenType.isTemplateBracketsTerminator()) {
            // If neither a statement nor a comma can be taken, one token is eaten so the loop
            // always moves towards the terminator.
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
        // Attributes are scanned before the marker, so `[[nodiscard]] int f();` gives an ATTRIBUTE
        // node as a sibling in front of the declaration node, and the method returns true even if
        // only attributes were consumed.
        val hasAttributes = tryScanAttributes()
        forcePsiCachesWorkaround()
        val mark = mark()
        val position = rawTokenIndex()

        // Once a modifier such as static or inline has been eaten, the access-specifier and
        // template branches below are skipped, so `static template` is not read as a template
        // declaration.
        val hasModifiers = tryScanDeclarationModifiers()
        val nodeType: IElementType? = when {
            tokenType == CONCEPT_KEYWORD -> scanConceptDeclaration()
            tokenType == USING_KEYWORD -> scanUsingDeclaration()
            tokenType == TYPEDEF_KEYWORD -> scanTypedefDeclaration()
            // Constructor and destructor checks come before the class-keyword branches; they are
            // pure lookaheads, so a false answer costs no tokens.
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
        // Three outcomes: null kind with progress returns true without a node, a kind with no
        // progress returns false, and otherwise the marker becomes a node of the chosen kind.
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
        return hasAttributes || hasDeclaration
    }




    /* ***************** Declarations ********************* */

    private fun PsiBuilder.scanStructuredBindingDeclaration(): CppElementType {
        // Trace for `const auto& [a, b] = p;`: `const auto&` becomes a TYPE node, `a` and `b`
        // become VARIABLE_DECLARATION_ELEMENT nodes, and `p;` is scanned as the initializer
        // statement. The TYPE marker is dropped when nothing precedes the `[`.
        forcePsiCachesWorkaround()
        val startTokenIndex = rawTokenIndex()
        val marker = mark()
        tryScanCVQualifiers()
        tryEatToken(CppTokenTypes.AUTO_KEYWORD)
        tryEatAnyToken(CppTokenTypes.AND, CppTokenTypes.ANDAND)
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
        scanStatement(scope = DeclarationScope.Statement)

        return CppNodes.STRUCTURED_BINDING_DECLARATION
    }

    /**
     * `typedef unsigned int u32;` scans the type without a TYPE node and then the name as an
     * IDENTIFIER. A `(` after the type takes the function-pointer path, as in `typedef int
     * (*cb)(int);`.
     */
    private fun PsiBuilder.scanTypedefDeclaration(): CppElementType {
        eatToken()
        tryScanType()

        if (tokenType == CppTokenTypes.IDENTIFIER) {
            tryParseId()
        } else if (tokenType == CppTokenTypes.LPAR) {
            scanFunctionPointer()
        } else if (tokenType == CppTokenTypes.STRUCT_KEYWORD) {
            // Anonymous struct case (possibly without identifier) in typedef
            forcePsiCachesWorkaround()
            val startTokenIndex = rawTokenIndex()
            val marker = mark()
            // In typedef mode the struct scanner skips trailing declarators and the semicolon, so
            // `Point` is taken by tryParseId below and `;` by the final tryEatToken.
            val actualNodeType = tryScanClassStructOrUnion(true)

            if (actualNodeType == null) {
                marker.drop()
            } else {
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

    /**
     * Precondition: the current token is `(`. For `(*f)(int)` the `*` and the closing parenthesis
     * are optional, the name becomes an IDENTIFIER node and `(int)` a parenthesis list of
     * parameter declarations.
     */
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

    /**
     * `extern "C" { ... }` parses the braces with the caller's scope, so the enclosed declarations
     * are read as if they stood at that level; `extern int x;` recurses into tryParseDeclaration.
     * The literal is matched against the string literal types.
     */
    private fun PsiBuilder.scanExternDeclaration(scope: DeclarationScope): CppElementType? {
        eatToken() // extern
        tryEatAnyToken(*CppTokenTypes.STRING_LITERALS.types) // "C" or "C++"
        if (tokenType == CppTokenTypes.LBRACE) {
            parseBlockList(scope)
        } else {
            tryParseDeclaration(scope)
        }
        return null
    }

    /**
     * Eats any run of static, constexpr, consteval, constinit, inline, friend, virtual and mutable
     * in any order and reports whether at least one was consumed. For `static inline constexpr int
     * f();` three keywords are eaten and true is returned.
     */
    private fun PsiBuilder.tryScanDeclarationModifiers(): Boolean {
        forcePsiCachesWorkaround()
        val offset = currentOffset
        var lastOffset = currentOffset
        while (tryEatAnyToken(
                CppTokenTypesExt.STATIC_KEYWORD, CppTokenTypesExt.CONSTEXPR_KEYWORD, CppTokenTypesExt.CONSTEVAL_KEYWORD,
                CppTokenTypesExt.CONSTINIT_KEYWORD, CppTokenTypesExt.INLINE_KEYWORD, CppTokenTypesExt.FRIEND_KEYWORD,
                CppTokenTypesExt.VIRTUAL_KEYWORD, CppTokenTypesExt.MUTABLE_KEYWORD)
        ) {
            // Stop if the token stream made no progress
            if (lastOffset == currentOffset)
                break
            forcePsiCachesWorkaround()
            lastOffset = currentOffset
        }
        return lastOffset > offset
    }

    /**
     * `public:` gives an ACCESS_SPECIFIER node; the colon is optional.
     */
    private fun PsiBuilder.scanAccessSpecifier(): CppElementType {
        eatToken()
        tryEatToken(CppTokenTypes.COLON)

        return CppNodes.ACCESS_SPECIFIER
    }

    /**
     * The node covers only `template`, the parameter list and an optional requires clause. The
     * declaration that follows, such as `class Foo {...};` after `template <typename T>`, is
     * parsed by the next scanNext as a separate sibling node.
     */
    private fun PsiBuilder.scanTemplateDeclaration(): CppElementType {
        eatToken()  // template

        tryScanTemplateParams()
        tryScanRequiresClause()

        return CppNodes.TEMPLATE_DECLARATION
    }

    /* ***************** Templates ************** */

    private fun PsiBuilder.tryScanRequiresClause(): Boolean {
        // A requires clause is `requires` followed by an expression of parts joined by operators;
        // false means the keyword was not present and nothing was consumed.
        if (tryEatToken(CppTokenTypesExt.REQUIRES_KEYWORD)) {
            tryScanRequiresClauseExpression()
            return true
        }
        return false
    }

    // Scans expression parts joined by operators or member access
    private fun PsiBuilder.tryScanRequiresClauseExpression() {
        // Example `requires A<T> && B<T>`: each name followed by `<` is scanned as a
        // FUNCTION_USAGE with template arguments, and an operator token between them is eaten
        // before the next part. A chain delimiter is not eaten by the loop itself; it is left to
        // tryScanUnambiguousExpressionPart, which builds the member chain.
        if (!tryScanUnambiguousExpressionPart())
            return

        while (true) {
            when {
                tokenType in CppTokenTypesExt.CALL_CHAIN_DELIMITERS -> {
                    if (!nextIs(CppTokenTypes.IDENTIFIER) && !nextIs(CppTokenTypesExt.TEMPLATE_KEYWORD))
                        return
                }
                tokenType in CppTokenTypes.OPERATORS -> eatToken()
                else -> return
            }
            tryScanUnambiguousExpressionPart()
        }
    }


    /**
     * Decides whether a `>` met in TemplateArgs scope closes the list. When the next token is also
     * `>`, both branches return true, with or without whitespace between, so `Foo<Bar<int>>`
     * closes. Otherwise the `>` closes unless the next token starts an operand, such as a literal,
     * sizeof, new, alignof or a cast keyword; in `A<x > 1>` the first `>` is followed by a number
     * and is treated as a comparison.
     */
    private fun PsiBuilder.isTemplateRBracket(isRBracketBeforeThis: Boolean): Boolean {
        val type = peekToken()
        return if (type == CppTokenTypes.GT) {
            // This is for `Alias<Foo<Bar>>`
            if (isRBracketBeforeThis) {
                true
            } else {
                val point = mark()
                val isWhitespaceBetweenThem = rawLookup(1) in CppTokenTypes.WHITESPACES
                val lookResult = if (isWhitespaceBetweenThem) { // This is for case of declaration: template <typename T1, typename T2> class Alias
                    true
                } else {
                    isTemplateRBracket(true)
                }
                // The marker is rolled back so the lookahead leaves the builder where it was.
                point.rollbackTo()
                lookResult
            }
        } else {
            !(type in CppTokenTypes.STRING_LITERALS
            || type in CppTokenTypes.NUMERIC_LITERALS || type in CppTokenTypesExt.EXPRESSION_REMAPPABLE_KEYWORDS
            || type == CppTokenTypesExt.SIZEOF_KEYWORD || type == CppTokenTypesExt.STATIC_ASSERT_KEYWORD
                    || type == CppTokenTypesExt.NEW_KEYWORD || type == CppTokenTypesExt.ALIGNOF_KEYWORD
                    || type in CppTokenTypesExt.CAST_KEYWORDS || type in CppTokenTypesExt.EXPRESSION_REMAPPABLE_KEYWORDS)
        }
    }

    /**
     * `<typename T, int N = 3>` becomes two TEMPLATE_PARAM nodes; the commas and the closing `>`
     * are eaten here. A missing `<` leaves the stream unchanged.
     */
    private fun PsiBuilder.tryScanTemplateParams() {
        if (tryEatToken(CppTokenTypes.LT)) {
            // Past the depth limit, deeply nested template lists are consumed wholesale instead of
            // recursing further.
            depth += 1
            if (tooDeep) {
                eatAll(this)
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

    /**
     * Classifies the parameter before scanning it. `typename T` followed by `=`, `,` or `>` and
     * `typename... Ts` are type parameters, while `typename T::type N` becomes a non-type
     * parameter because `::` follows the name. The lookahead is rolled back, so each scanner
     * starts at the keyword.
     */
    private fun PsiBuilder.tryParseTemplateParam(): Boolean = parse(CppNodes.TEMPLATE_PARAM) {
        val paramType =
            when (tokenType) {
                CppTokenTypesExt.TYPENAME_KEYWORD -> {
                    val point = mark()
                    eatToken() // typename
                    val type =
                        if (tokenType == CppTokenTypes.ELLIPSIS) TyparType.Type
                        else {
                            tryEatToken(CppTokenTypes.IDENTIFIER)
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

    /**
     * For `class T = int`, the keyword is eaten, the optional pack `...` follows, the name becomes
     * an IDENTIFIER node (dropped when the parameter is unnamed) and the default is read as a
     * TYPE.
     */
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


    /**
     * For `int N = 3` the type becomes a TYPE node, the name an IDENTIFIER node, and the default
     * value is scanned as a statement in TemplateArgs scope, so the closing `>` of the parameter
     * list is recognized by isTemplateRBracket and not consumed.
     */
    private fun PsiBuilder.scanNonTypeTemplateParam() {
        builder.tryParseType()
        builder.tryEatToken(CppTokenTypes.ELLIPSIS)
        builder.forcePsiCachesWorkaround()
        val builderPosition = builder.rawTokenIndex()
        val marker = builder.mark()
        do {
            builder.tryEatToken(CppTokenTypes.IDENTIFIER)
        } while (false)
        if (builderPosition == builder.rawTokenIndex()) {
            marker.drop()
        }
        else {
            marker.done(CppNodes.IDENTIFIER)
        }
        if (builder.tryEatToken(CppTokenTypes.EQ))
            builder.scanStatement(scope = DeclarationScope.TemplateArgs)
    }

    /**
     * For `template <typename> class C = std::vector`, the nested parameter list is scanned
     * recursively, then the class or typename keyword, an optional pack, the name and a default
     * TYPE.
     */
    private fun PsiBuilder.scanTemplateTemplateParam() {
        builder.eatToken()
        builder.tryScanTemplateParams()
        builder.tryEatAnyToken(CppTokenTypes.CLASS_KEYWORD, CppTokenTypesExt.TYPENAME_KEYWORD)
        builder.tryEatToken(CppTokenTypes.ELLIPSIS)
        builder.forcePsiCachesWorkaround()
        val builderPosition = builder.rawTokenIndex()
        val marker = builder.mark()
        do {
            builder.tryEatToken(CppTokenTypes.IDENTIFIER)
        } while (false)
        if (builderPosition == builder.rawTokenIndex()) {
            marker.drop()
        }
        else {
            marker.done(CppNodes.IDENTIFIER)
        }
        if (builder.tryEatToken(CppTokenTypes.EQ))
            builder.tryParseType()
    }

    /**
     * After `explicit` and an optional condition such as `(true)`, the rest is checked as a
     * constructor in Type scope, whatever the caller's scope, then as an operator. If neither
     * matches, null is returned and the consumed tokens stay without a declaration node.
     */
    private fun PsiBuilder.scanExplicitConstructorOrOperator(): CppElementType? {
        builder.eatToken()
        builder.tryParseArgumentsParenthList()
        return when {
            builder.isConstructorDeclarationStart(DeclarationScope.Type) -> { builder.scanConstructorDeclaration(); CppNodes.CONSTRUCTOR_DECLARATION }
            builder.isOperatorStart() -> { builder.continueScanOperatorDeclaration(); CppNodes.OPERATOR_DECLARATION }
            else -> null
        }
    }

    /**
     * The leading type is parsed first, then the declaration kind is chosen: `int x = 1, *y;`
     * gives VARIABLE_DECLARATION_LIST, `bool operator==(...)` gives OPERATOR_DECLARATION and `void
     * f(int);` gives a function or method. When no kind is found, the rollback also removes the
     * TYPE node so statement scanning can reread the tokens.
     */
    private fun PsiBuilder.tryScanVariableFunctionOrOperatorDeclaration(scope: DeclarationScope): CppElementType? {
        builder.forcePsiCachesWorkaround()
        val marker = builder.mark()
        val isDecltype = builder.getTokenType() == CppTokenTypesExt.DECLTYPE_KEYWORD
        var resultingType: CppElementType?
        if (!builder.isTypeParsedSuccessfully()) resultingType = null
        else if (builder.isVariableDeclarationList()) {
            builder.continueScanVariableDeclarationList()
            resultingType = CppNodes.VARIABLE_DECLARATION_LIST
        }
        else if (builder.isOperatorStart()) { builder.continueScanOperatorDeclaration(); resultingType = CppNodes.OPERATOR_DECLARATION }
        else resultingType = if (builder.isFunctionOrMethodDeclarationStart()) builder.continueScanFunctionOrMethodDeclaration(scope) else null
        // A leading decltype keeps the consumed tokens even when no declaration was recognized
        if (resultingType == null && !isDecltype)
            marker.rollbackTo()
        else
            marker.drop()
        return resultingType
    }

    /**
     * Consumes and marks a TYPE node; the name reflects only its result. Pointer and reference
     * tokens are left outside the type when a declarator list follows: in `int *p = 0;` the `*`
     * belongs to the variable element, while in `int& f()` the lookahead fails at `(` and
     * continueScanningType pulls `&` into the TYPE.
     */
    private fun PsiBuilder.isTypeParsedSuccessfully(): Boolean {
        builder.forcePsiCachesWorkaround()
        val builderPosition = builder.rawTokenIndex()
        val marker = builder.mark()
        if (builder.tryScanPartialType()) {
            if (!builder.isVariableDeclarationList())
                builder.continueScanningType()
        }
        return if (builderPosition == builder.rawTokenIndex()) {
            marker.drop()
            false
        } else {
            marker.done(CppNodes.TYPE)
            true
        }
    }

    /**
     * True when the tokens ahead form either a normal declarator or a function pointer; both
     * checks roll back.
     */
    private fun PsiBuilder.isVariableDeclarationList(): Boolean {
        return builder.isNormalVariableDeclarationListElement() || builder.isFunctionPointerStart()
    }

    // Looks ahead for `(*name)` without consuming any tokens
    private fun PsiBuilder.isFunctionPointerStart(): Boolean {
        // All four tokens must appear in order and `all` stops at the first mismatch; the marker
        // is rolled back in both cases. `(*cb)(int)` passes, `(cb)` does not.
        val point = builder.mark()
        val result = listOf(CppTokenTypes.LPAR, CppTokenTypes.MUL, CppTokenTypes.IDENTIFIER, CppTokenTypes.RPAR).all {
            builder.tryEatToken(it)
        }
        point.rollbackTo()
        return result
    }

    /**
     * Skips pointer and reference declarators with their attributes and cv-qualifiers, then
     * requires a possibly qualified name followed by `{`, `[`, `;`, `=` or `,`. `*const p;`
     * passes; a name followed by `(` does not. The marker is rolled back before returning.
     */
    private fun PsiBuilder.isNormalVariableDeclarationListElement(): Boolean {
        val point = builder.mark()
        while (true) {
            when (builder.getTokenType()) {
                CppTokenTypes.MUL -> { builder.eatToken(); builder.skipAttribute(); builder.tryScanCVQualifiers() }
                CppTokenTypes.AND,
                CppTokenTypes.ANDAND -> { builder.eatToken(); builder.skipAttribute() }
                else -> {
                    val result = if (!builder.tryScanQualifiedId()) false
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

    /**
     * An element is an optional `...` and a name; the element node is kept only if one of them was
     * present.
     */
    private fun PsiBuilder.tryScanStructuredBindingElement(): Boolean {
        builder.forcePsiCachesWorkaround()
        val builderPosition = builder.rawTokenIndex()
        val marker = builder.mark()
        do {
            builder.tryEatToken(CppTokenTypes.ELLIPSIS)
            builder.tryParseId()
        } while (false)
        return if (builderPosition == builder.rawTokenIndex()) {
            marker.drop()
            false
        }
        else {
            marker.done(CppNodes.VARIABLE_DECLARATION_ELEMENT)
            true
        }
    }

    /**
     * After the type, the name becomes a QUALIFIED_ID, explicit template arguments such as
     * `f<int>` a TEMPLATE_ARGS node, and then parameters and body follow. The node kind depends
     * only on the scope: Type gives METHOD_DECLARATION, any other scope FUNCTION_DECLARATION.
     */
    private fun PsiBuilder.continueScanFunctionOrMethodDeclaration(scope: DeclarationScope): CppElementType {
        builder.tryParseQualifiedId()
        builder.tryParseTemplateArgs()
        builder.tryScanCallableParametersAndBody()
        return if (scope == DeclarationScope.Type) CppNodes.METHOD_DECLARATION else CppNodes.FUNCTION_DECLARATION
    }

    /**
     * Each pass tries an attribute, a cv-qualifier, final or override, and noexcept, and passes
     * repeat until one consumes nothing. For `const noexcept override`, the first pass takes
     * `const` and `noexcept`, the second `override`, and the third makes no progress and ends the
     * loop.
     */
    private fun PsiBuilder.tryScanTrailingQualifiersAndAttributes(): Boolean {
        builder.forcePsiCachesWorkaround()
        val startPos = builder.currentOffset
        var currentPos = startPos
        do {
            builder.tryParseAttribute()
            builder.tryScanCVQualifier()
            builder.tryEatSoftKeywordCpp(CppTokenTypesExt.FINAL_KEYWORD, CppTokenTypesExt.OVERRIDE_KEYWORD)
            builder.tryScanNoexceptSpecifier()
            if (currentPos != builder.currentOffset) {
                builder.forcePsiCachesWorkaround()
                currentPos = builder.currentOffset
            } else break
        }
        while (true)
        return currentPos > startPos
    }

    /**
     * The parenthesized condition after noexcept is optional, so plain `noexcept` and
     * `noexcept(false)` are both accepted.
     */
    private fun PsiBuilder.tryScanNoexceptSpecifier() {
        if (builder.tryEatToken(CppTokenTypesExt.NOEXCEPT_KEYWORD))
            builder.tryParseArgumentsParenthList()
    }

    /**
     * `-> T` after a parameter list; the type is wrapped in a TYPE node and true means the arrow
     * was present.
     */
    private fun PsiBuilder.tryScanTrailingReturnType(): Boolean {
        return if (builder.tryEatToken(CppTokenTypes.DEREF)) {
            builder.tryParseType()
            true
        }
        else false
    }

    /**
     * Each comma-separated declarator becomes a VARIABLE_DECLARATION_ELEMENT when it consumed
     * tokens. eatSemicolon is false for declarators after a class body, where the class scanner
     * eats the semicolon itself.
     */
    private fun PsiBuilder.continueScanVariableDeclarationList(eatSemicolon: Boolean = true) {
        do {
            builder.forcePsiCachesWorkaround()
            val builderPosition = builder.rawTokenIndex()
            val marker = builder.mark()
            do {
                builder.scanVariableDeclarationElement()
            } while (false)
            if (builderPosition == builder.rawTokenIndex()) {
                marker.drop()
            }
            else {
                marker.done(CppNodes.VARIABLE_DECLARATION_ELEMENT)
            }
        } while (builder.tryEatToken(CppTokenTypes.COMMA))
        if (eatSemicolon)
            builder.tryEatToken(CppTokenTypes.SEMICOLON)
    }

    /**
     * Handles `(*f)(int)`, `*p[3]`, `x{1}` and `&r`. The initializer after `=` is scanned with
     * stopAtComma on and without eating the semicolon, so in `int a = 1, b = 2;` the scan of `1`
     * stops at the comma and the list loop sees it.
     */
    private fun PsiBuilder.scanVariableDeclarationElement() {
        if (builder.getTokenType() == CppTokenTypes.LPAR)
            builder.scanFunctionPointer()
        else {
            do {
                when (builder.getTokenType()) {
                    CppTokenTypes.MUL -> { builder.eatToken(); builder.tryParseAttribute(); builder.tryScanCVQualifiers() }
                    CppTokenTypes.AND,
                    CppTokenTypes.ANDAND -> { builder.eatToken(); builder.tryParseAttribute() }
                    else -> {
                        builder.tryParseQualifiedId()
                        while (builder.getTokenType() == CppTokenTypes.LBRACKET)
                            // Each `[N]` suffix is parsed as its own BRACKET_LIST, so `m[2][3]`
                            // gives two lists.
                            builder.parseBracketListOfStatements()
                        if (builder.getTokenType() == CppTokenTypes.LBRACE)
                            builder.parseBlockList(DeclarationScope.Statement)
                        break
                    }
                }
            } while (true)
        }
        if (builder.getTokenType() == CppTokenTypes.EQ) {
            builder.eatToken()
            builder.scanStatement(scope = DeclarationScope.Statement, eatSemicolon = false)
        }
    }



    /** Consumes the operator token and whatever follows up to the parameter list, then the rest of the declaration. */
    private fun PsiBuilder.continueScanOperatorDeclaration() {
        // The current token is eaten and everything up to the first `(` follows it, so a symbol
        // such as `+=` stays inside the operator declaration. `= default` and `= delete` end the
        // declaration; otherwise the body is scanned as a Body-scope statement.
        eatToken()
        eatUntilAny(CppTokenTypes.LPAR)
        tryParseParenthesizedParameterList()
        tryScanNoexceptSpecifier()
        tryParseAttribute()

        if (tokenType == CppTokenTypes.EQ) {
            eatToken()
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
        // After the parameters and trailing parts, a closing bracket or `;` is eaten directly,
        // which ends a prototype such as `void f();`; anything else, such as a braced body, is
        // scanned as one statement in Body scope.
        tryParseParenthesizedParameterList()

        tryScanTrailingQualifiersAndAttributes()
        tryScanTrailingReturnType()

        when (tokenType) {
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
        var currentPos = currentOffset
        // The progress check stops the loop if an attribute match consumed nothing.
        while (tryParseAttribute()) {
            if (currentPos == currentOffset)
                break

            forcePsiCachesWorkaround()
            currentPos = currentOffset
        }

        // Trace for `ns::Foo<T>::Foo(int x) : a(x) {}`: `ns` and `Foo<T>` are scanned as
        // unqualified type segments, each followed by `::`; the `Foo` followed by `(` becomes the
        // IDENTIFIER node and ends the loop. Then the parameters, the initializer list and the
        // body follow.
        while (tokenType == CppTokenTypes.IDENTIFIER) {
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
            // A constructor body is scanned as one Body-scope statement, so a braced body becomes
            // a block node inside the declaration.
            scanStatement(scope = DeclarationScope.Body)
        }

        tryEatToken(CppTokenTypes.SEMICOLON)

        return CppNodes.CONSTRUCTOR_DECLARATION
    }

    /**
     * `: a(x), b{y}` gives one CLASS_INITIALIZER_LIST; each member name is scanned as a type and
     * its value as an argument list or a Statement-scope block. Any other token after the name is
     * eaten so the comma loop can continue.
     */
    private fun PsiBuilder.tryScanConstructorInitializerList() {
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

    /**
     * Relies on a `~` being ahead: this scanner is reached only after isDestructorDeclarationStart
     * found one or the current token is `~`. Qualifier segments such as `A::B::` are scanned until
     * then, after which the tilde and the name are eaten.
     */
    private fun PsiBuilder.scanDestructorDeclaration(): CppElementType {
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

    /**
     * Trace for `enum class Color : uint8_t { Red = 1, Green } c;`: keyword, optional class,
     * attributes, the name as IDENTIFIER, the base as TYPE, a BLOCK_LIST holding one ENUM_CASE per
     * enumerator, then `c` as a trailing declarator and the semicolon.
     */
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

    /**
     * Before the first enumerator, junk is skipped until a name, comma or semicolon; reaching `}`
     * or the end of input aborts. For `{ A = 1, B }`, `A = 1` becomes the first case, the comma is
     * eaten, `B` becomes the second, and the loop ends at `}`.
     */
    private fun PsiBuilder.scanEnumCases() {
        if (tokenType == CppTokenTypes.RBRACE)
            return

        while (true) {
            if (tokenType in setOf(CppTokenTypes.IDENTIFIER, CppTokenTypes.COMMA, CppTokenTypes.SEMICOLON))
                break

            if (skipBadEnumMemberListTokens(CppTokenTypes.IDENTIFIER) == PostSkipAction.Abort)
                return
        }

        parseEnumCase()

        while (tokenType != CppTokenTypes.RBRACE) {
            if (tokenType in setOf(CppTokenTypes.IDENTIFIER, CppTokenTypes.COMMA, CppTokenTypes.SEMICOLON)) {
                // A stray semicolon is accepted as a separator, so `{ A; B }` still yields two
                // cases.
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

    /**
     * The value after `=` is scanned as a statement, and tokens are then eaten until
     * isEnumMemberTerminator, so leftovers of a malformed value stay inside this case.
     */
    private fun PsiBuilder.parseEnumCase() = parse(CppNodes.ENUM_CASE) {
        tryParseId()

        if (tryEatToken(CppTokenTypes.EQ))
            scanStatement(scope = DeclarationScope.Statement)

        while (!tokenType.isEnumMemberTerminator()) eatToken()
    }

    /**
      * Returns right away if the current token is [expectedNext]. Otherwise skips tokens until a comma, semicolon or
      * identifier (continue) or a closing brace or the end of input (abort); the stopping token is not consumed.
      */
    private fun PsiBuilder.skipBadEnumMemberListTokens(expectedNext: IElementType): PostSkipAction {
        // Worked case: for `{ 1, A }` called with IDENTIFIER, the current `1` is not a name, so
        // `1` is eaten and the loop stops at `,` with Continue; the caller then sees the comma and
        // begins case parsing.
        if (tokenType == expectedNext)
            return PostSkipAction.Continue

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
    private fun PsiBuilder.tryScanClassStructOrUnion(isInTypedef: Boolean = false): CppElementType? {
        // Returns null without consuming when the current token is not class, struct or union.
        // Trace for `struct alignas(16) S final : public Base { ... } s;`: keyword, alignas, name,
        // final, the base list, the body parsed in Type scope, then `s` and `;`.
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

        // In a typedef the names after the body belong to the typedef, so declarators and the
        // semicolon are left to scanTypedefDeclaration.
        if (!isInTypedef) {
            tryScanPostTypeBindings()
            tryEatToken(CppTokenTypes.SEMICOLON)
        }

        return nodeType
    }


    /**
     * Each base is any mix of access specifiers and virtual followed by a TYPE node and, for the
     * first base, an optional pack `...`. A single `[` after the first base is handed to
     * parseBracketListOrLambda; `[[` is left alone.
     */
    private fun PsiBuilder.tryScanBaseClassList() {
        if (tryEatToken(CppTokenTypes.COLON)) {
            while (tryScanAccessSpecifier() || tryEatToken(CppTokenTypesExt.VIRTUAL_KEYWORD));
            tryParseType()
            tryEatToken(CppTokenTypes.ELLIPSIS)
            if (tokenType == CppTokenTypes.LBRACKET && !nextIs(CppTokenTypes.LBRACKET)) {
                parseBracketListOrLambda()
            }
            while (tryEatToken(CppTokenTypes.COMMA)) {
                while (tryScanAccessSpecifier() || tryEatToken(CppTokenTypesExt.VIRTUAL_KEYWORD));
                tryParseType()
            }
        }
    }

    /**
     * Handles declarators written after a type body, as in `struct S {...} const a, *b`; the list
     * is scanned without eating the semicolon.
     */
    private fun PsiBuilder.tryScanPostTypeBindings() {
        tryScanCVQualifiers()
        tryScanDeclarationModifiers()
        continueScanVariableDeclarationList(false)
    }

    /**
     * For `concept C = requires(T t) { t.f(); };` the name becomes an IDENTIFIER, `requires` and
     * its parameter list are eaten, and the braced requirements are scanned as one Statement-scope
     * statement.
     */
    private fun PsiBuilder.scanConceptDeclaration(): CppElementType {
        eatToken()
        tryParseId()
        tryEatToken(CppTokenTypes.EQ)
        if (tokenType == CppTokenTypesExt.REQUIRES_KEYWORD) {
            eatToken()
            tryParseParenthesizedParameterList()
        }
        scanStatement(scope = DeclarationScope.Statement)
        return CppNodes.CONCEPT_DECLARATION
    }
    
    private fun PsiBuilder.tryParseId() = parse(CppNodes.IDENTIFIER) { tryEatToken(CppTokenTypes.IDENTIFIER) }
    
    private fun PsiBuilder.tryParseQualifiedId() = parse(CppNodes.QUALIFIED_ID) { tryScanQualifiedId() }
    
    /**
     * Returns false at once unless an identifier starts the name. For `a::b<int>::c`, `a` and
     * `b<int>` are followed by `::`, so they get no IDENTIFIER nodes and stay directly inside the
     * caller's QUALIFIED_ID, while `c` becomes an IDENTIFIER node. For `f<int>(`, the arguments
     * are rolled back and only `f` is marked, leaving `<int>` for the caller. The result reflects
     * the last segment.
     */
    private fun PsiBuilder.tryScanQualifiedId(): Boolean {
        if (tokenType != CppTokenTypes.IDENTIFIER) return false
        var isParsed = false
        do {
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
            isParsed = if (nodeType == null) (positionBefore != rawTokenIndex()).also { mark.drop() }
            else if (positionBefore == rawTokenIndex()) false.also { mark.drop() }
            else true.also { mark.done(nodeType) }
        } while (tryEatToken(CppTokenTypes.COLON2X))
        return isParsed
    }
    
    /**
     * Covers `if constexpr (c) a; else if (d) b; else e;`: the optional `!` and constexpr or
     * consteval follow the keyword, the condition is read as a parenthesis list, and each else
     * becomes an ELSE_IF_BRANCH or ELSE_BRANCH node inside IF_STATEMENT. The then-statement is
     * skipped when else follows directly.
     */
    private fun PsiBuilder.parseIfElse(): Boolean {
        return parse(CppNodes.IF_STATEMENT) {
            eatToken()
            tryEatToken(CppTokenTypes.EXCL)
            tryEatAnyToken(CppTokenTypesExt.CONSTEXPR_KEYWORD, CppTokenTypesExt.CONSTEVAL_KEYWORD)
            tryParseArgumentsParenthList()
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
    
    /**
     * `do body while (c);`: the body is one statement, and the while part with its condition and
     * semicolon is optional.
     */
    private fun PsiBuilder.parseDoWhile() = parse(CppNodes.DO_WHILE_LOOP) {
        eatToken()
        scanStatement(scope = DeclarationScope.Statement)
        if (tryEatToken(CppTokenTypes.WHILE_KEYWORD)) {
            tryParseParenthesesList()
            tryEatToken(CppTokenTypes.SEMICOLON)
        }
    }
    
    /**
     * The try body is one statement; each following catch gets a CATCH_BRANCH with its parameter
     * list and handler statement.
     */
    private fun PsiBuilder.parseTryCatch() = parse(CppNodes.TRY_CATCH) {
        eatToken()
        scanStatement(scope = DeclarationScope.Statement)
        while (tokenType == CppTokenTypes.CATCH_KEYWORD) {
            parse(CppNodes.CATCH_BRANCH) {
                eatToken()
                tryParseParenthesizedParameterList()
                scanStatement(scope = DeclarationScope.Statement)
            }
        }
    }
    
    /**
     * For `for (int i = 0; i < n; ++i) body` the head is a parenthesis list whose contents are
     * scanned as nested statements, and the body is one Statement-scope statement.
     */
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
    
    /**
     * Wraps the scanned type in a TYPE node; parse returns true whenever the depth limit is not
     * hit, also when no type was found and no node was made.
     */
    private fun PsiBuilder.tryParseType() = parse(CppNodes.TYPE) { tryScanType() }


    /**
     * isQualified is false for constructor and destructor names, which scan each `::` segment
     * themselves. The result compares offsets, so it is true only when something was consumed.
     */
    private fun PsiBuilder.tryScanType(isQualified: Boolean = true): Boolean {
        forcePsiCachesWorkaround()
        val startPos = currentOffset
        tryScanPartialType(isQualified)
        continueScanningType()
        return currentOffset > startPos
    }

    /**
     * Three shapes after cv-qualifiers and an optional typename: `decltype(expr)` with optional
     * `::member` parts, a run of integral modifiers followed by at most one int or char, or an
     * atom chain such as `std::vector<int>`. For `const unsigned long x`, the scan eats `const`,
     * `unsigned` and `long` when they are in INTEGRAL_TYPE_MODIFIERS, and stops at `x`.
     */
    private fun PsiBuilder.tryScanPartialType(isQualified: Boolean = true): Boolean {
        forcePsiCachesWorkaround()
        val startPos = currentOffset
        tryScanCVQualifiers()
        tryEatToken(CppTokenTypesExt.TYPENAME_KEYWORD)
        if (tokenType == CppTokenTypesExt.DECLTYPE_KEYWORD) {
            eatToken()
            tryParseParenthesesList()
            if (isQualified) {
                while (tryEatToken(CppTokenTypes.COLON2X)) {
                    tryEatAtom()
                }
            }
        } else if (tokenType in CppTokenTypesExt.INTEGRAL_TYPE_MODIFIERS) {
            while (tokenType in CppTokenTypesExt.INTEGRAL_TYPE_MODIFIERS) {
                eatToken()
            }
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
        // Eats `*`, `&` and `&&` in any order and parses each `[...]` as a bracket list, so
        // `int*&` and `char[16]` end inside the type.
        while (true) {
            when (tokenType) {
                LBRACKET -> if (scanBrackets) parseBracketListOfStatements() else return
                AND, ANDAND, MUL -> eatToken()
                else -> return
            }
        }
    }

    /**
     * Runs after the class keyword and before the name. In `class API Foo {`, `API` is followed by
     * another identifier and is consumed, while `Foo` is followed by `{` and is left as the name.
     * The soft keyword final is excluded so `class Foo final` keeps `Foo` as the name.
     */
    private fun PsiBuilder.tryScanAttributesWithAlignas(): Boolean = whileMakingProgress {
        tryScanAlignas()
        tryParseAttribute()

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
        true
    }

    /**
     * Repeats tryParseAttribute until it fails or stops consuming, and reports whether anything
     * was eaten; `[[a]] [[b]]` gives two ATTRIBUTE nodes.
     */
    private fun PsiBuilder.tryScanAttributes(): Boolean {
        forcePsiCachesWorkaround()
        val startPos = currentOffset
        var currentPos = currentOffset
        while (tryParseAttribute()) {
            if (currentPos == currentOffset) break
            forcePsiCachesWorkaround()
            currentPos = currentOffset
        }
        return currentPos > startPos
    }

    /**
     * Only `[[` starts an attribute. `[[using ns: a, b]]` eats the using prefix with the namespace
     * as IDENTIFIER, then the list; `[[nodiscard, maybe_unused]]` gives one ATTRIBUTE node. Both
     * closing brackets are optional.
     */
    private fun PsiBuilder.tryParseAttribute(): Boolean = tryParse(CppNodes.ATTRIBUTE) {
        var result = false
        if (tokenType == LBRACKET && nextIs(LBRACKET)) {
            eatToken()
            eatToken()
            if (tryEatToken(CppTokenTypesExt.USING_KEYWORD)) {
                tryParseId()
                tryEatToken(COLON)
            }
            tryScanAttributeList()
            tryEatToken(RBRACKET)
            tryEatToken(RBRACKET)
            result = true
        }
        result
    }

    /**
     * Elements are single identifiers or `...`, separated by commas.
     */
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

    /**
     * Precondition: the current token is the opening token, otherwise false with nothing consumed.
     * For `(const char* name = nullptr, int)` each parameter gets a node holding cv-qualifiers, a
     * TYPE, the IDENTIFIER and a default value scanned as a statement; commas between parameters
     * are eaten. The loop ends when the closing token is eaten or the input ends.
     */
    private fun PsiBuilder.tryParseParameterList(open: IElementType, close: IElementType, type: IElementType, parameterType: IElementType): Boolean =
        tokenType == open && parseOrRollback(type) {
            eatToken()
            whileMakingProgress {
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
                        // Both `=` and `!=` introduce the trailing value.
                        if (tryEatAnyToken(EQ, EXCLEQ)) {
                            scanStatement(scope = DeclarationScope.Statement)
                        }
                    }
                    tryEatToken(COMMA)
                    true
                } else false
            }
            true
        }



    /**
     * Handles `[i + 1]` and capture lists such as `[&, x]`: each element is a statement with
     * stopAtComma on and semicolons left in place. The loop ends at `]`, which is eaten, at `}`,
     * which is not, or at end of input. Past the depth limit the result comes from
     * tryEatBracketsList; otherwise the result is true.
     */
    private fun PsiBuilder.parseBracketListOfStatements(): Boolean {
        depth++
        if (tooDeep) {
            val result = builder.tryEatBracketsList()
            depth--
            return result
        }
        builder.forcePsiCachesWorkaround()
        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        builder.eatToken()
        while (!builder.eof() && !builder.tryEatAnyToken(CppTokenTypes.RBRACKET) &&
            builder.tokenType != CppTokenTypes.RBRACE
        ) {
            // A token that starts no statement is eaten so the loop reaches its terminator.
            if (!builder.tryParseStatement(true, DeclarationScope.Statement, eatSemicolon = false)) {
                builder.eatToken()
            }
        }
        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(CppNodes.BRACKET_LIST)
        }
        depth--
        return true
    }

    /**
     * Used where the body needs a custom scanner, such as enum cases. Returns false only when the
     * current token is not `{`; both braces are optional around the action.
     */
    private fun PsiBuilder.tryParseBlockList(action: () -> Unit) : Boolean {
        if (builder.tokenType != CppTokenTypes.LBRACE) return false

        depth++
        if (tooDeep) {
            val result = builder.tryEatBracesList()
            depth--
            return result
        }
        builder.forcePsiCachesWorkaround()

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        builder.tryEatToken(CppTokenTypes.LBRACE)
        action()
        builder.tryEatToken(CppTokenTypes.RBRACE)

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(CppNodes.BLOCK_LIST)
        }
        depth--
        return true
    }

    /**
     * Precondition check for parseBlockList: returns false without consuming unless the current
     * token is `{`.
     */
    private fun PsiBuilder.tryParseBlockList(scope: DeclarationScope) : Boolean {
        if (builder.tokenType != CppTokenTypes.LBRACE) return false

        builder.parseBlockList(scope)
        return true
    }

    /**
     * Precondition: the current token is `{`. Items are scanned with the given scope, File for
     * namespaces and Type for class bodies, and with stopAtComma, so `{1, 2}` splits into two
     * items with the comma eaten between them. The loop ends at `}` or end of input.
     */
    private fun PsiBuilder.parseBlockList(scope: DeclarationScope) : Boolean {
        depth++
        if (tooDeep) {
            val result = builder.tryEatBracesList()
            depth--
            return result
        }
        builder.forcePsiCachesWorkaround()

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        builder.eatToken()
        while (!builder.eof() && !builder.tryEatToken(CppTokenTypes.RBRACE)) {
            builder.scanNext(scope, stopAtComma = true)
            builder.tryEatToken(CppTokenTypes.COMMA)
        }

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(CppNodes.BLOCK_LIST)
        }
        depth--
        return true
    }

    /**
     * Returns false without consuming unless the current token is `(`.
     */
    private fun PsiBuilder.tryParseParenthesesList(): Boolean {
        if (builder.tokenType != CppTokenTypes.LPAR) return false

        builder.parseParenthesesList()
        return true
    }

    private fun PsiBuilder.tryParseParenthesesList(type: IElementType = CppNodes.PARENTHESIS_LIST, action: () -> Unit): Boolean {
        if (builder.tokenType != CppTokenTypes.LPAR) return false

        depth++
        if (tooDeep) {
            val result = builder.tryEatParenthesisList()
            depth--
            return result
        }
        builder.forcePsiCachesWorkaround()

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        builder.eatToken()
        action()
        builder.tryEatToken(CppTokenTypes.RPAR)

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(type)
        }
        depth--
        return true
    }

    /**
     * Unlike the argument list below, the contents go through scanNext, so declarations are tried
     * first; `for (int i = 0; ...)` thus parses `int i = 0` as a declaration. Scanning stops at
     * isParenthesisTerminator, and a closing `)` is then eaten.
     */
    private fun PsiBuilder.parseParenthesesList(): Boolean {
        depth++
        if (tooDeep) {
            val result = builder.tryEatParenthesisList()
            depth--
            return result
        }
        builder.forcePsiCachesWorkaround()

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        builder.eatToken()
        while (!builder.tokenType.isParenthesisTerminator()) {
            builder.scanNext(DeclarationScope.Statement)
        }

        builder.tryEatToken(CppTokenTypes.RPAR)

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(CppNodes.PARENTHESIS_LIST)
        }
        depth--
        return true
    }

    /**
     * Each argument is a Statement-scope statement cut at top-level commas, with commas eaten
     * separately and any other stuck token eaten one at a time. Calls pass CALL_ARGS_LIST; other
     * callers get PARENTHESIS_LIST.
     */
    private fun PsiBuilder.tryParseArgumentsParenthList(type: IElementType = CppNodes.PARENTHESIS_LIST) : Boolean {
        if (builder.tokenType != CppTokenTypes.LPAR) return false

        depth++
        if (tooDeep) {
            val result = builder.tryEatParenthesisList()
            depth--
            return result
        }
        builder.forcePsiCachesWorkaround()

        val position = builder.rawTokenIndex()
        val mark = builder.mark()
        builder.eatToken()
        while (!builder.tokenType.isParenthesisTerminator()) {
            if (!builder.tryParseStatement(true, DeclarationScope.Statement) &&
                !builder.tryEatToken(CppTokenTypes.COMMA)) {
                builder.eatToken()
            }
        }

        builder.tryEatToken(CppTokenTypes.RPAR)

        if (position == builder.rawTokenIndex()) {
            mark.drop()
        }
        else {
            mark.done(type)
        }
        depth--
        return true
    }


    /**
     * `using namespace std;` gives an IDENTIFIER; `using T = int;` gives a QUALIFIED_ID, `=` and a
     * TYPE; `using std::string;` gives just the QUALIFIED_ID. The semicolon is optional.
     */
    private fun PsiBuilder.scanUsingDeclaration(): CppElementType {
        builder.eatToken()
        when {
            builder.tryEatToken(CppTokenTypes.NAMESPACE_CPP_KEYWORD) -> {
                builder.tryParseId()
            }
            else -> {
                builder.tryParseQualifiedId()
                if (builder.tryEatToken(CppTokenTypes.EQ)) {
                    builder.tryParseType()
                }
            }
        }
        builder.tryEatToken(CppTokenTypes.SEMICOLON)
        return CppNodes.USING_DECLARATION
    }

    /**
     * Used in base-class lists, where the specifier has no trailing colon.
     */
    private fun PsiBuilder.tryScanAccessSpecifier(): Boolean {
        return builder.tryEatAnyToken(
            CppTokenTypes.PUBLIC_KEYWORD,
            CppTokenTypes.PROTECTED_KEYWORD,
            CppTokenTypes.PRIVATE_KEYWORD
        )
    }

    /**
     * Pure lookahead: the outer marker is rolled back on return. In Type scope, a name directly
     * followed by `(` after attributes counts, as in `Foo(int)`. In File scope, a name chain with
     * at least one `::` whose last segment is followed by `(` counts, as in `Foo::Foo(`; a bare
     * `Foo(` at file scope does not. Other scopes never match.
     */
    private fun PsiBuilder.isConstructorDeclarationStart(scope: DeclarationScope): Boolean {
        return builder.mark().let { point ->
            builder.forcePsiCachesWorkaround()
            var currentPos = builder.currentOffset
            while (builder.tryParseAttribute()) {
                if (currentPos == builder.currentOffset) {
                    break
                }
                builder.forcePsiCachesWorkaround()
                currentPos = builder.currentOffset
            }
            val isConstructorInType =
                scope == DeclarationScope.Type && builder.tokenType == CppTokenTypes.IDENTIFIER && builder.nextIs(CppTokenTypes.LPAR)
            val isNamespacedConstructor = when (scope) {
                DeclarationScope.File -> builder.mark().let { point ->
                    var isNamespaced = false
                    var res: Boolean = false
                    while (true) {
                        if (builder.tokenType != CppTokenTypes.IDENTIFIER) {
                            break
                        }
                        if (builder.nextIs(CppTokenTypes.LPAR)) {
                            res = isNamespaced
                            break;
                        }
                        builder.tryScanType(false)
                        if (builder.tokenType == CppTokenTypes.COLON2X) {
                            // QualifiedId
                            builder.eatToken()
                            isNamespaced = true
                            continue

                        } else break
                    }
                    point.rollbackTo()
                    res
                }
                else -> false
            }
            (isConstructorInType || isNamespacedConstructor).also {
                point.rollbackTo()
            }
        }
    }

    /**
     * Pure lookahead, rolled back in both scopes. In Type scope it matches `~Foo(`; in File scope
     * it needs at least one qualifier before the tilde, as in `A::B::~B(`, so a bare `~Foo(` at
     * file level is rejected.
     */
    private fun PsiBuilder.isDestructorDeclarationStart(scope: DeclarationScope): Boolean {
        val isDestructorInType = run {
            if (scope == DeclarationScope.Type) {
                builder.mark().let { point ->
                    val res = builder.tryEatToken(CppTokenTypes.TILDE)
                            && builder.tryEatToken(CppTokenTypes.IDENTIFIER)
                            && builder.tryEatToken(CppTokenTypes.LPAR)
                    point.rollbackTo()
                    res
                }
            } else {
                false
            }
        }
        val isNamespacedDestructor = run {
            if (scope == DeclarationScope.File)
                builder.mark().let { point ->
                    var isNamespaced = false
                    var res: Boolean = false
                    while (true)
                        when (builder.tokenType) {
                            CppTokenTypes.TILDE -> {
                                builder.eatToken()
                                res = isNamespaced && builder.tokenType == CppTokenTypes.IDENTIFIER
                                        && builder.nextIs(CppTokenTypes.LPAR)
                                break
                            }
                            CppTokenTypes.IDENTIFIER -> {
                                builder.tryScanType(false)
                                if (builder.tokenType == CppTokenTypes.COLON2X) {
                                    // QualifiedId
                                    builder.eatToken()
                                    isNamespaced = true
                                    continue
                                } else {
                                    res = false
                                    break
                                }
                            }
                            else -> {
                                res = false
                                break
                            }
                        }
                    point.rollbackTo()
                    res
                }
            else {
                false
            }
        }
        return isDestructorInType || isNamespacedDestructor
    }


    /**
     * The limit checked after each depth increment; at 201 levels the guarded scanners switch to
     * their fallbacks.
     */
    private val tooDeep get() = depth > 200

    /**
     * The builder an extension member works on, for the members written with an explicit builder.
     */
    private val PsiBuilder.builder: PsiBuilder get() = this

    private inline fun <T> doWithStackGuard(builder: PsiBuilder, ifTooDeep: (PsiBuilder) -> T, action: (PsiBuilder) -> T): T {
        depth++
        return if (tooDeep) {
            ifTooDeep(builder).also {
                depth--
            }
        } else {
            action(builder).also {
                depth--
            }
        }
    }

    /**
     * Shared node helper: past the depth limit ifTooDeep, eatAll by default, decides the result.
     * Otherwise action runs between a marker and a progress check, so an action that consumes
     * nothing leaves no empty node. The result is true in that case too.
     */
    private inline fun PsiBuilder.parse(
        nodeType: IElementType,
        noinline ifTooDeep: (PsiBuilder) -> Boolean = eatAll,
        action: (PsiBuilder) -> Unit,
    ): Boolean {
        depth++
        if (tooDeep) {
            return ifTooDeep(builder).also {
                depth--
            }
        }

        builder.forcePsiCachesWorkaround()
        val position = builder.rawTokenIndex()
        val mark = builder.mark()

        action(builder)
        val isEmpty = position == builder.rawTokenIndex()
        if (isEmpty) {
            mark.drop()
        } else {
            mark.done(nodeType)
        }
        depth--
        return true
    }

    // Returns the kind of statement scanned, or null when the tokens were consumed without forming one.
    private fun PsiBuilder.scanStatementScan(
        scope: DeclarationScope,
        eatSemicolon: Boolean,
        stopAtComma: Boolean,
    ): CppStatementNode? {
        // Returns null after an unambiguous construct, which already made its own nodes. Otherwise
        // operands are scanned in a loop and tokens no scanner accepts are eaten one at a time.
        // Trace for `x = y + 1;`: `x`, `y` and `1` are operands, `=` and `+` are eaten singly, and
        // at `;` the semicolon is eaten and LINE_STATEMENT is returned.
        if (builder.tryParseUnambiguousStatement(scope)) {
            if (eatSemicolon) {
                builder.tryEatToken(CppTokenTypes.SEMICOLON)
            }
            return null
        }
        var firstIteration = true
        while (true) {
            // Recomputed on each outer pass; a statement that begins with `{` is treated as
            // brace-like from the start.
            var hasUndoneBrace = builder.tokenType == CppTokenTypes.LBRACE
            while (true) {
                // The first pass skips the unambiguous-statement attempt, since it was just tried
                // above.
                val res = if (firstIteration) {
                    firstIteration = false
                    builder.tryScanUnambiguousExpressionPart()
                } else {
                    builder.tryParseUnambiguousStatement(scope) || builder.tryScanUnambiguousExpressionPart()
                }
                if (res) {
                    // After a braced part such as `Foo{1}` or a lambda body, the statement ends as
                    // KOPS_LIKE_STATEMENT unless a `.` continues it, as in `Foo{}.bar()`.
                    if (builder.tokenType != CppTokenTypes.DOT && (hasUndoneBrace || builder.previousToken() == CppTokenTypes.RBRACE)) {
                        if (eatSemicolon) {
                            builder.tryEatToken(CppTokenTypes.SEMICOLON)
                        }
                        return CppNodes.KOPS_LIKE_STATEMENT
                    } else if (builder.previousToken() == CppTokenTypes.SEMICOLON) {
                        return CppNodes.LINE_STATEMENT
                    } else when (builder.tokenType) {
                        CppTokenTypes.LBRACE -> {
                            hasUndoneBrace = true
                            continue
                        }
                        CppTokenTypes.SEMICOLON,
                        CppTokenTypes.RPAR,
                        CppTokenTypes.RBRACKET,
                        CppTokenTypes.RBRACE -> {
                        }
                        CppTokenTypes.COMMA -> if (!stopAtComma) continue
                        else -> continue
                    }
                }
                // A semicolon ends the statement; eatSemicolon false leaves it for bracket lists
                // and declarators.
                if (builder.tokenType == CppTokenTypes.SEMICOLON) {
                    if (eatSemicolon) {
                        builder.eatToken()
                    }
                    return if (hasUndoneBrace) CppNodes.KOPS_LIKE_STATEMENT else CppNodes.LINE_STATEMENT
                }
                if (hasUndoneBrace) {
                    return CppNodes.KOPS_LIKE_STATEMENT
                }
                when (builder.tokenType) {
                    // A closing `)` or `]` belongs to the enclosing list, so it is left unconsumed
                    // and no kind is reported.
                    CppTokenTypes.RPAR, CppTokenTypes.RBRACKET -> return null
                    CppTokenTypes.COMMA -> if (stopAtComma) return null
                    CppTokenTypes.RBRACE -> return CppNodes.LINE_STATEMENT
                    // Inside template arguments, a `>` that closes the list ends the statement
                    // unconsumed; a comparison `>` is eaten below.
                    CppTokenTypes.GT -> if (scope == DeclarationScope.TemplateArgs && builder.isTemplateRBracket(false)) {
                        return CppNodes.LINE_STATEMENT
                    }
                    null -> return CppNodes.LINE_STATEMENT
                }
                // Any other token, such as an operator, is eaten and the outer loop restarts with
                // a fresh brace check.
                builder.eatToken()
                break
            }
        }
    }

    /**
     * Consumes a case label up to its colon, stopping at `:`, `}` or end of input without eating
     * them. An identifier followed by `:` is eaten so the colon stops the loop next. For `case 1 +
     * 2:`, the literals are taken as expression parts and `+` is eaten as a single token.
     */
    private fun PsiBuilder.parseSwitchCaseEatUntilColon() {
        while (true) {
            when (builder.tokenType) {
                null, CppTokenTypes.COLON, CppTokenTypes.RBRACE -> return
                CppTokenTypes.IDENTIFIER -> when {
                    builder.nextIs(CppTokenTypes.COLON) -> {
                        builder.eatToken()
                        continue
                    }
                }
            }
            when {
                // A nested case or default keyword met inside the label is eaten as a single
                // token.
                builder.isSwitchCaseStart() -> builder.eatToken()
                else -> {
                    when {
                        builder.tryParseUnambiguousStatement(DeclarationScope.Statement) -> continue
                        else -> {
                            when {
                                builder.tryScanUnambiguousExpressionPart() -> continue
                                else -> {
                                    builder.eatToken()
                                    continue
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Eats one atom of a type: a template name with its arguments, an identifier with optional
    // template arguments, or a simple type specifier.
    private fun PsiBuilder.tryEatAtom(): Boolean {
        // Returns false without consuming for any other token, for example `*`, so
        // tryScanPartialType can try the next shape. `template foo<T>` eats the keyword, the name
        // and a TEMPLATE_ARGS node.
        when (tokenType) {
            CppTokenTypesExt.TEMPLATE_KEYWORD -> {
                builder.eatToken()
                builder.tryEatToken(CppTokenTypes.IDENTIFIER)
                builder.tryParseTemplateArgs()
            }
            CppTokenTypes.IDENTIFIER -> {
                builder.eatToken()
                builder.tryParseTemplateArgs()
            }
            else -> {
                if (!CppTokenTypes.SIMPLE_TYPE_SPECIFIERS.contains(tokenType)) {
                    return false
                }
                builder.eatToken()
            }
        }
        return true
    }

    /**
     * Template parameter kinds chosen by tryParseTemplateParam; NonType is the fallback for any
     * other leading token, such as `int` or `auto`.
     */
    private enum class TyparType {
        Type,
        NonType,
        Template,
    }
}

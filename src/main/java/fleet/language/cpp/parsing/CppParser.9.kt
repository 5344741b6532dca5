package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.PsiParser

class CppParser : PsiParser, LightPsiParser {

    /**
     * Eats the using keyword, then handles using namespace X, using A::b and using A = T; a
     * missing name or semicolon is tolerated and the node kind is still returned.
     */
    private fun scanUsingDeclaration(builder: PsiBuilder): CppElementType {
        builder.eatToken()
        when {
            builder.tryEatToken(CppTokenTypes.NAMESPACE_CPP_KEYWORD) -> {
                builder.tryParseId()
            }
            else -> {
                builder.tryParseQualifiedId()
                // The alias form using Name = Type takes a type after the equals sign.
                if (builder.tryEatToken(CppTokenTypes.EQ)) {
                    builder.tryParseType()
                }
            }
        }
        builder.tryEatToken(CppTokenTypes.SEMICOLON)
        return CppNodes.USING_DECLARATION
    }

    private fun tryScanAccessSpecifier(builder: PsiBuilder): Boolean {
        return builder.tryEatAnyToken(
            CppTokenTypes.PUBLIC_KEYWORD,
            CppTokenTypes.PROTECTED_KEYWORD,
            CppTokenTypes.PRIVATE_KEYWORD
        )
    }

    private fun isConstructorDeclarationStart(builder: PsiBuilder, scope: DeclarationScope): Boolean {
        // Pure lookahead: everything consumed here is rolled back, so the builder is left where it
        // started whatever the result.
        return builder.mark().let { p ->
            builder.forcePsiCachesWorkaround()
            var currentPos = builder.currentOffset
            while (builder.tryParseAttribute()) {
                // A successful attribute parse that did not move the offset would loop forever, so
                // the scan stops once the position stops changing.
                if (currentPos == builder.currentOffset) {
                    break
                }
                builder.forcePsiCachesWorkaround()
                currentPos = builder.currentOffset
            }
            val isConstructorInType =
                scope == DeclarationScope.Type && builder.tokenType == CppTokenTypes.IDENTIFIER && builder.nextIs(CppTokenTypes.LPAR)
            val isNamespacedConstructor = when (scope) {
                // At file scope a constructor needs at least one name followed by ::, as in A::A(;
                // a bare A( has isNamespaced still false and does not count.
                DeclarationScope.File -> builder.mark().let { p ->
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
                    // This inner marker rolls back only the qualified-name scan; the outer marker
                    // still undoes the attributes.
                    p.rollbackTo()
                    res
                }
                else -> false
            }
            (isConstructorInType || isNamespacedConstructor).also {
                p.rollbackTo()
            }
        }
    }

    private fun isDestructorDeclarationStart(builder: PsiBuilder, scope: DeclarationScope): Boolean {
        val isDestructorInType = run {
            if (scope == DeclarationScope.Type) {
                // Inside a type only the three tokens ~, a name and ( are checked, and they are
                // rolled back afterwards.
                builder.mark().let { p ->
                    val res = builder.tryEatToken(CppTokenTypes.TILDE)
                            && builder.tryEatToken(CppTokenTypes.IDENTIFIER)
                            && builder.tryEatToken(CppTokenTypes.LPAR)
                    p.rollbackTo()
                    res
                }
            } else {
                false
            }
        }
        val isNamespacedDestructor = run {
            if (scope == DeclarationScope.File)
                builder.mark().let { p ->
                    var isNamespaced = false
                    var res: Boolean = false
                    while (true)
                        when (builder.tokenType) {
                            CppTokenTypes.TILDE -> {
                                builder.eatToken()
                                // A::~A( counts, but ~A( with no qualifier at file scope does not.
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
                    p.rollbackTo()
                    res
                }
            else {
                false
            }
        }
        return isDestructorInType || isNamespacedDestructor
    }

    private var depth = 0

    /**
     * The limit is strict: the 201st nested entry is the first to take the ifTooDeep path.
     */
    private val tooDeep get() = depth > 200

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

    private inline fun parseWithStackGuard(
        builder: PsiBuilder,
        nodeType: IElementType,
        ifTooDeep: (PsiBuilder) -> Boolean,
        action: (PsiBuilder) -> Unit,
    ): Boolean {
        // Depth is raised before the check and lowered on every exit, including the too-deep
        // branch, so nesting past 200 levels falls back to ifTooDeep instead of overflowing the
        // call stack.
        depth++
        if (tooDeep) {
            return ifTooDeep(builder).also {
                depth--
            }
        }

        builder.forcePsiCachesWorkaround()
        val position = builder.rawTokenIndex()
        // The raw token index taken before the action tells whether it consumed anything; an empty
        // action drops its marker so no zero-width node of nodeType is left in the tree.
        val p = builder.mark()

        action(builder)
        val isEmpty = position == builder.rawTokenIndex()
        if (isEmpty) {
            p.drop()
        } else {
            p.done(nodeType)
        }
        depth--
        return true
    }

    // Returns the kind of statement scanned, or null when the tokens were consumed without forming one.
    private fun scanStatementScan(
        builder: PsiBuilder,
        scope: DeclarationScope,
        eatSemicolon: Boolean,
        stopAtComma: Boolean,
    ): CppStatementNode? {
        // An unambiguous statement is parsed into its own node, so the caller gets null rather
        // than a kind to wrap.
        if (builder.tryParseUnambiguousStatement(scope)) {
            if (eatSemicolon) {
                builder.tryEatToken(CppTokenTypes.SEMICOLON)
            }
            return null
        }
        var firstIteration = true
        while (true) {
            // A leading { marks the statement as block-like from the start.
            var hasUndoneBrace = builder.tokenType == CppTokenTypes.LBRACE
            while (true) {
                // The first pass tries only expression parts, so the statement that just failed as
                // unambiguous is not tried again at the same token.
                val res = if (firstIteration) {
                    firstIteration = false
                    builder.tryScanUnambiguousExpressionPart()
                } else {
                    builder.tryParseUnambiguousStatement(scope) || builder.tryScanUnambiguousExpressionPart()
                }
                if (res) {
                    // A block followed by . is still an expression being continued, so it is not
                    // closed as a block-like statement there.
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
                        // With stopAtComma the comma falls through to the checks below and ends
                        // the scan with null.
                        CppTokenTypes.COMMA -> if (!stopAtComma) continue
                        else -> continue
                    }
                }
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
                    // Closing parentheses and brackets belong to an enclosing construct, so they
                    // are left in place and no statement kind is reported.
                    CppTokenTypes.RPAR, CppTokenTypes.RBRACKET -> return null
                    CppTokenTypes.COMMA -> if (stopAtComma) return null
                    CppTokenTypes.RBRACE -> return CppNodes.LINE_STATEMENT
                    // Inside template arguments a > that closes the argument list ends the
                    // statement; otherwise it is eaten as an ordinary token.
                    CppTokenTypes.GT -> if (scope == DeclarationScope.TemplateArgs && builder.isTemplateRBracket(false)) {
                        return CppNodes.LINE_STATEMENT
                    }
                    // End of input ends the statement as a plain line.
                    null -> return CppNodes.LINE_STATEMENT
                }
                // A token no rule accepted is eaten so the outer loop always moves forward.
                builder.eatToken()
                break
            }
        }
    }

    private fun parseSwitchCaseEatUntilColon(builder: PsiBuilder) {
        while (true) {
            when (builder.tokenType) {
                // Stops before the colon or a closing brace without eating it, so the caller still
                // sees it; end of input also stops the loop.
                null, CppTokenTypes.COLON, CppTokenTypes.RBRACE -> return
                CppTokenTypes.IDENTIFIER -> when {
                    // An identifier directly followed by a colon is eaten here so the loop stops
                    // at that colon on the next pass.
                    builder.nextIs(CppTokenTypes.COLON) -> {
                        builder.eatToken()
                        continue
                    }
                }
            }
            val isAtom = isSwitchCaseStart(builder)
            when {
                isAtom -> builder.eatToken()
                else -> {
                    val unamb = builder.tryParseUnambiguousStatement(DeclarationScope.Statement)
                    when {
                        unamb -> continue
                        else -> {
                            val res = builder.tryScanUnambiguousExpressionPart()
                            when {
                                res -> continue
                                else -> {
                                    // When nothing can be parsed, one token is eaten so the loop
                                    // cannot stall.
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
    private fun tryScanPartialTypeEatAtom(builder: PsiBuilder): Boolean {
        val tokenType = builder.tokenType
        when (tokenType) {
            // After template the name and its arguments are both optional, so template alone still
            // counts as an atom.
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
                // Any token outside the simple type specifiers is left unconsumed and reported as
                // no atom.
                if (!CppTokenTypes.SIMPLE_TYPE_SPECIFIERS.contains(tokenType)) {
                    return false
                }
                builder.eatToken()
            }
        }
        return true
    }

    private enum class TyparType {
        Type,
        NonType,
        Template,
    }
}

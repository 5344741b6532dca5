package fleet.language.cpp.parsing

import com.cpp.lexer.CppTokenTypes

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

/**
 * previousToken and eatToNewLineCpp step back over these in raw lookups.
 */
private val skippedTokens = TokenSet.orSet(CppTokenTypes.WHITESPACES, CppTokenTypes.COMMENTS)

/**
 * Makes the builder skip the whitespace and comments in front of the cursor, so that the raw token
 * index and the offset read next are those of the current token.
 */
fun PsiBuilder.forcePsiCachesWorkaround() {
    // Only the read matters. The value is discarded, so removing this line would change the
    // offsets and raw indices seen next.
    tokenType
}

fun PsiBuilder.eatToken() = advanceLexer()

/**
 * The cursor moves only on a match, so a false result leaves nothing eaten.
 */
fun PsiBuilder.tryEatToken(type: IElementType): Boolean =
    (tokenType == type).also { if (it) advanceLexer() }

fun PsiBuilder.tryEatAnyToken(vararg types: IElementType): Boolean =
    (tokenType in types).also { if (it) advanceLexer() }

/** The type of the token after the current one, whitespace and comments skipped. */
fun PsiBuilder.peekToken(): IElementType? {
    val mark = mark()
    advanceLexer()
    // The rollback gives back the advance, so peeking eats nothing. At the end of input this
    // returns null.
    return tokenType.also { mark.rollbackTo() }
}

fun PsiBuilder.nextIs(type: IElementType): Boolean = peekToken() == type

/** The type of the last token before the current one, whitespace and comments skipped. */
fun PsiBuilder.previousToken(): IElementType? {
    // Raw lookup counts from the current token: -1 is the one just before it. At the start of
    // input the lookup is null and so is the result.
    var index = -1
    while (rawLookup(index) != null && rawLookup(index) in skippedTokens) index--
    return rawLookup(index)
}

/** Eats up to and including the [close] that matches an [open] already eaten. */
fun PsiBuilder.eatToClosingBrace(open: IElementType, close: IElementType) {
    // The level starts at 1 for the opener already eaten. After the first "(" of "( a ( b ) c )",
    // the level goes 1, 2, 1, 0 and stops after the last ")". Unbalanced input runs to the end.
    var level = 1
    while (!eof() && level > 0) {
        if (tokenType == open) level++
        if (tokenType == close) level--
        advanceLexer()
    }
}

/** Eats tokens until one of [types] or the end of input, which is left uneaten. */
fun PsiBuilder.eatUntilAny(vararg types: IElementType) {
    while (!eof() && tokenType !in types) advanceLexer()
}

/** Eats everything left; true when anything was eaten. */
val eatAll: (PsiBuilder) -> Boolean = { builder ->
    (!builder.eof()).also { while (!builder.eof()) builder.advanceLexer() }
}

private fun PsiBuilder.tryEatList(open: IElementType, close: IElementType): Boolean =
    tryEatToken(open).also { if (it) eatToClosingBrace(open, close) }

fun PsiBuilder.tryEatBracketsList() = tryEatList(CppTokenTypes.LBRACKET, CppTokenTypes.RBRACKET)

fun PsiBuilder.tryEatBracesList() = tryEatList(CppTokenTypes.LBRACE, CppTokenTypes.RBRACE)

fun PsiBuilder.tryEatParenthesisList() = tryEatList(CppTokenTypes.LPAR, CppTokenTypes.RPAR)

/**
 * Eats to the end of the statement: its ';' is eaten, a closing bracket of an enclosing construct is
 * not. Brackets opened inside the statement are eaten whole.
 */
fun PsiBuilder.eatToEndOfStatement() {
    // A ';' inside brackets is eaten with them, so in "x = g({b; c}); y" the loop stops after the
    // ';' before y. A stray closer is left for the enclosing construct.
    while (!eof()) {
        when (tokenType) {
            CppTokenTypes.SEMICOLON -> return advanceLexer()
            CppTokenTypes.RPAR, CppTokenTypes.RBRACKET, CppTokenTypes.RBRACE -> return
            else -> if (!tryEatParenthesisList() && !tryEatBracketsList() && !tryEatBracesList()) advanceLexer()
        }
    }
}

/** Eats the directive at the cursor: up to a newline that no line continuation escapes. */
fun PsiBuilder.eatToNewLineCpp() {
    // The directive's first token is eaten unconditionally, so the backward check below starts
    // from the second token.
    advanceLexer()
    while (!eof()) {
        var index = -1
        while (rawLookup(index) != null && rawLookup(index) in skippedTokens) {
            // A newline in the whitespace before the current token ends the directive, and that
            // token is left uneaten.
            if (rawLookup(index) == TokenType.WHITE_SPACE && rawTokenText(index).contains('\n')) return
            index--
        }
        advanceLexer()
    }
}

private fun PsiBuilder.rawTokenText(steps: Int): CharSequence {
    // Steps count from the current raw token, as in rawLookup.
    val index = rawTokenIndex() + steps
    return originalText.subSequence(getLexemeStart(index), getLexemeEnd(index))
}

/**
 * Soft keywords are lexed as identifiers and are told apart only by their text.
 */
fun PsiBuilder.currentIsSoftKeywordCpp(type: CppSoftKeywordType): Boolean =
    tokenType == CppTokenTypes.IDENTIFIER && tokenText == type.repr

/** Eats an identifier that spells one of the soft keywords, remapped to that keyword's type. */
fun PsiBuilder.tryEatSoftKeywordCpp(vararg types: CppSoftKeywordType): Boolean {
    val type = types.firstOrNull { currentIsSoftKeywordCpp(it) } ?: return false
    // The remap comes before the advance, so the eaten token carries the keyword's type.
    remapCurrentToken(type)
    advanceLexer()
    return true
}

/** Runs [block] in a node of [type] that is kept only when the block returns true. */
inline fun PsiBuilder.tryParse(type: IElementType, block: () -> Boolean): Boolean {
    val mark = mark()
    // drop keeps the eaten tokens but makes no node. rollbackTo would also give the tokens back.
    return block().also { if (it) mark.done(type) else mark.drop() }
}

/** Runs [block] in a node of the type it returns; null keeps no node. */
inline fun PsiBuilder.parseT(block: () -> IElementType?): IElementType? {
    val mark = mark()
    return block().also { if (it != null) mark.done(it) else mark.drop() }
}

/** Runs [block] in a node of [type]; when the block returns false, all it ate is given back. */
inline fun PsiBuilder.parseOrRollback(type: IElementType, block: () -> Boolean): Boolean {
    val mark = mark()
    return block().also { if (it) mark.done(type) else mark.rollbackTo() }
}

/** Runs [block]; when it returns false, all it ate is given back. */
inline fun PsiBuilder.scanOrRollback(block: () -> Boolean): Boolean {
    val mark = mark()
    return block().also { if (it) mark.drop() else mark.rollbackTo() }
}

/** Whether [block] moved the cursor. */
inline fun PsiBuilder.isProgressMade(block: () -> Unit): Boolean {
    // Caches are forced before each read, so both offsets are those of real tokens, not of skipped
    // whitespace.
    forcePsiCachesWorkaround()
    val offset = currentOffset
    block()
    forcePsiCachesWorkaround()
    return currentOffset > offset
}

/** Runs [block] again while it returns true and moves the cursor; true when it moved it at all. */
inline fun PsiBuilder.whileMakingProgress(block: () -> Boolean): Boolean {
    forcePsiCachesWorkaround()
    val start = currentOffset
    while (true) {
        val offset = currentOffset
        // The loop also stops when a call eats nothing, so a block that keeps returning true
        // cannot loop forever. Progress made by a call that returns false still counts.
        if (!block() || currentOffset == offset) break
    }
    return currentOffset > start
}

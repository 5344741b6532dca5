/*
 * Builds the C++ editor's typing assists: Enter handling in comments, brackets and strings,
 * auto-closing and wrapping of brackets and quotes, and several Backspace refinements. All of them
 * are added to one builder in the order written. The string-splitting Enter handler is defined at
 * the bottom as an extension property, and reading it inside the builder registers it through its
 * getter. That handler reads the current AST on each keypress.
 */
package fleet.language.cpp.typing

import com.cpp.lexer.CppTokenTypes
import fleet.ast.getActualAST
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.editor.typing.assists
import fleet.frontend.lang.typingAssist.autoCloseBrace
import fleet.frontend.lang.typingAssist.autoCloseQuote
import fleet.frontend.lang.typingAssist.backspaceBrace
import fleet.frontend.lang.typingAssist.backspaceBraceInToken
import fleet.frontend.lang.typingAssist.backspaceDeindent
import fleet.frontend.lang.typingAssist.backspaceQuote
import fleet.frontend.lang.typingAssist.backspaceSmart
import fleet.frontend.lang.typingAssist.backspaceSpace
import fleet.frontend.lang.typingAssist.embraceBrace
import fleet.frontend.lang.typingAssist.embraceQuotes
import fleet.frontend.lang.typingAssist.enterInBrace
import fleet.frontend.lang.typingAssist.enterIndentAware
import fleet.frontend.lang.typingAssist.enterInMultilineClikeComment
import fleet.frontend.lang.typingAssist.enterInSingleLineClikeComment
import fleet.frontend.lang.typingAssist.tryBreakString

val cppTypingAssists: TypingAssistsBuilder = assists {
    enterInSingleLineClikeComment(CppTokenTypes.EOL_COMMENT)
    enterInMultilineClikeComment(CppTokenTypes.BLOCK_COMMENT)

    autoCloseBrace("{([", "])}")
    embraceBrace("{([")
    enterInBrace(CppTokenTypes.LPAR, CppTokenTypes.RPAR)
    enterInBrace(CppTokenTypes.LBRACE, CppTokenTypes.RBRACE)
    enterInBrace(CppTokenTypes.LBRACKET, CppTokenTypes.RBRACKET)
    autoCloseQuote()
    embraceQuotes()
    enterIndentAware(useSmartTab = false)
    backspaceQuote()
    // This is the token-aware Backspace variant for brackets inside string, raw string, character
    // literal and comment tokens, and it is listed before the general backspaceBrace. The spread
    // joins all those token types into one vararg list.
    backspaceBraceInToken(*(CppTokenTypes.STRING_LITERALS.types + CppTokenTypes.RAW_STRING_LITERALS.types + CppTokenTypes.COMMENTS.types + CppTokenTypes.CHARACTER_LITERAL))
    backspaceBrace()
    // These are read as bare properties, so their getters run for their effect on the builder, in
    // the same pattern as enterInStringCpp below.
    backspaceSmart
    backspaceSpace
    backspaceDeindent
    enterInStringCpp
}

// Splits a string literal in two when Enter is pressed inside it
val TypingAssistsBuilder.enterInStringCpp: Unit
    get() {
        enter("cpp:enter-in-string") {
            selectionFilter = onlyCaret
            handler {
                val ast = getActualAST()
                // A missing AST or no leaf at the caret leaves element null, and the Enter is then
                // passed on.
                val element = ast?.root()?.leafByOffset(currentCaret.offset)
                // Only a plain STRING_LITERAL is split. Raw strings and character literals are
                // left to other Enter handlers.
                if (element == null || element.type != CppTokenTypes.STRING_LITERAL) return@handler continuePropagation
                // Propagation stops only when the split succeeded, so if the split fails another
                // handler can still process the Enter.
                if (tryBreakString(element, "\"", withConcatenation = false)) stopPropagation else continuePropagation
            }
        }
    }

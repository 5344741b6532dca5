/*
 * Wraps the highlighting lexer and splits its compound greater-than tokens into single-character
 * tokens, so each '>' can be seen on its own. start clears the queue and reads the first token;
 * advance hands out queued pieces before it pulls the next token from the wrapped lexer. Token
 * accessors read the current entry, and buffer accessors go straight to the wrapped lexer.
 */
package fleet.language.cpp.parsing

import andel.text.TextRange

import com.cpp.lexer.CppTokenTypes

import fleet.com.intellij.cidr.cpp.lexer.CidrLexerSettings
import fleet.com.intellij.cidr.cpp.lexer.OCHighlightingLexer
import fleet.com.intellij.lexer.LexerBase
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.cidr.lang.CLanguageKind

class CppAdaptedLexer : LexerBase() {
  /**
   * One token to emit, with its type, its offsets in the buffer and the lexer state reported with
   * it.
   */
  private data class TokenEntry(var type: IElementType?, var range: TextRange, val state: Int)

  private val original = OCHighlightingLexer(
    CidrLexerSettings.forLanguage(CppAdaptedTokenTypeProvider, CLanguageKind.CPP).build()
  )

  private val delayedQueue = mutableListOf<TokenEntry>()
  private var currentToken = TokenEntry(null, TextRange(0, 0), 0)

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    delayedQueue.clear()
    original.start(buffer, startOffset, endOffset, initialState)
    currentToken = doProcess()
  }

  // Splits compound '>' tokens into single-character ones, queueing the remainder
  private fun doProcess(): TokenEntry {
    val start = original.tokenStart
    val end = original.tokenEnd
    val type = original.tokenType
    val state = original.state
    return when (type) {
      CppTokenTypes.GTEQ -> {
        delayedQueue.add(TokenEntry(CppTokenTypes.EQ, TextRange(start + 1, end), state))
        // Only the last piece carries the wrapped lexer's state, and earlier pieces get -1. For
        // example, '>>=' at 10..13 yields GT 10..11 and GT 11..12 (both -1), then EQ 12..13 with
        // the real state.
        TokenEntry(CppTokenTypes.GT, TextRange(start, start + 1), state = -1)
      }
      CppTokenTypes.GTGT -> {
        delayedQueue.add(TokenEntry(CppTokenTypes.GT, TextRange(start + 1, end), state))
        TokenEntry(CppTokenTypes.GT, TextRange(start, start + 1), state = -1)
      }
      CppTokenTypes.GTGTEQ -> {
        delayedQueue.add(TokenEntry(CppTokenTypes.GT, TextRange(start + 1, start + 2), state = -1))
        delayedQueue.add(TokenEntry(CppTokenTypes.EQ, TextRange(start + 2, end), state))
        TokenEntry(CppTokenTypes.GT, TextRange(start, start + 1), state = -1)
      }
      else -> TokenEntry(type, TextRange(start, end), state)
    }
  }

  override fun advance() {
    // Queued pieces must be emitted before the wrapped lexer advances, or the remainder of a split
    // token would be skipped.
    if (delayedQueue.isNotEmpty()) {
      currentToken = delayedQueue.removeFirst()
    } else {
      original.advance()
      currentToken = doProcess()
    }
  }

  /**
   * Reports -1 on every split piece except the last.
   */
  override fun getState(): Int = currentToken.state
  override fun getTokenType(): IElementType? = currentToken.type
  override fun getTokenStart(): Int = currentToken.range.start.toInt()
  override fun getTokenEnd(): Int = currentToken.range.end.toInt()
  override fun getBufferSequence(): CharSequence = original.bufferSequence
  override fun getBufferEnd(): Int = original.bufferEnd

}

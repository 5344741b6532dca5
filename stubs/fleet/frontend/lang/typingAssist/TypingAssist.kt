// Plain stand-in for the host's ready-made typing assists: each is listed by name; the host's own
// behaviour for them is not rebuilt, except tryBreakString, which splits a string literal at the
// caret.
package fleet.frontend.lang.typingAssist

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.editor.typing.EnterContext
import fleet.frontend.editor.typing.TypingAssistsBuilder

fun TypingAssistsBuilder.enterInSingleLineClikeComment(type: IElementType) = add("enterInSingleLineClikeComment($type)")
fun TypingAssistsBuilder.enterInMultilineClikeComment(type: IElementType) = add("enterInMultilineClikeComment($type)")
fun TypingAssistsBuilder.autoCloseBrace(open: String, close: String) = add("autoCloseBrace($open, $close)")
fun TypingAssistsBuilder.embraceBrace(open: String) = add("embraceBrace($open)")
fun TypingAssistsBuilder.enterInBrace(left: IElementType, right: IElementType) = add("enterInBrace($left, $right)")
fun TypingAssistsBuilder.autoCloseQuote() = add("autoCloseQuote")
fun TypingAssistsBuilder.embraceQuotes() = add("embraceQuotes")
fun TypingAssistsBuilder.enterIndentAware(useSmartTab: Boolean) = add("enterIndentAware(useSmartTab=$useSmartTab)")
fun TypingAssistsBuilder.backspaceQuote() = add("backspaceQuote")
fun TypingAssistsBuilder.backspaceBraceInToken(vararg types: IElementType) = add("backspaceBraceInToken(${types.joinToString()})")
fun TypingAssistsBuilder.backspaceBrace() = add("backspaceBrace")
val TypingAssistsBuilder.backspaceSmart: Unit get() = add("backspaceSmart")
val TypingAssistsBuilder.backspaceSpace: Unit get() = add("backspaceSpace")
val TypingAssistsBuilder.backspaceDeindent: Unit get() = add("backspaceDeindent")

/**
 * Splits the string literal at the caret: closes it with the quote, breaks the line and reopens
 * it, joining the halves with " +" when asked to. False when the caret is not inside the literal.
 */
fun EnterContext.tryBreakString(element: SyntaxNode, quote: String, withConcatenation: Boolean): Boolean {
  val caret = currentCaret.offset
  val opening = element.text.indexOf(quote)
  if (opening < 0 || caret <= element.startOffset + opening || caret >= element.endOffset) return false
  val insert = quote + (if (withConcatenation) " +" else "") + "\n" + quote
  text = text.substring(0, caret.toInt()) + insert + text.substring(caret.toInt())
  currentCaret.offset = caret + insert.length
  return true
}

// Working replacement for the editor's text: an immutable string with a view, its lines and the
// operations that replace parts of it.
package andel.text

import andel.operation.Operation

class Text(private val string: String) {
  val charCount: Long get() = string.length.toLong()

  fun view(): TextView = TextView(string)

  override fun toString(): String = string
}

class TextView(private val string: String) {
  fun string(from: Int, to: Int): String = string.substring(from, to)

  internal fun all(): String = string
}

/** One line: [fromChar, toChar) without its separator, toCharIncludingSeparator with it. */
class TextLine(private val text: String, val lineNumber: Int, val fromChar: Long, val toChar: Long, val toCharIncludingSeparator: Long) {
  fun asCharSequence(): CharSequence = text.subSequence(fromChar.toInt(), toChar.toInt())
}

class TextLines(private val lines: List<TextLine>) : Iterable<TextLine> by lines {
  operator fun get(lineNumber: Int): TextLine = lines[lineNumber]

  fun offsetToLineNumber(offset: Long): Int = lines.indexOfLast { it.fromChar <= offset }.coerceAtLeast(0)
}

@JvmName("textLinesOf")
fun TextView.textLines(): TextLines = textLines(this)

fun textLines(view: TextView): TextLines {
  val text = view.all()
  val lines = mutableListOf<TextLine>()
  var start = 0
  while (true) {
    val newline = text.indexOf('\n', start)
    val end = if (newline < 0) text.length else newline
    lines.add(TextLine(text, lines.size, start.toLong(), end.toLong(), if (newline < 0) end.toLong() else end + 1L))
    if (newline < 0) return TextLines(lines)
    start = newline + 1
  }
}

fun textLineAtOffset(view: TextView, offset: Int): TextLine = textLines(view).let { it[it.offsetToLineNumber(offset.toLong())] }

@JvmName("charSequenceOf")
fun TextView.charSequence(): CharSequence = all()

fun charSequence(view: TextView): CharSequence = view.all()

fun charSequence(view: TextView, from: Long, to: Long): CharSequence = view.all().subSequence(from.toInt(), to.toInt())

fun replaceOperation(view: TextView, start: Int, end: Int, newText: String): Operation =
  Operation(listOf(Operation.Replace(start.toLong(), end.toLong(), newText)))

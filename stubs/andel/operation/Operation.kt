// Working replacement for the editor's edit operations: replacements of ranges of one text version.
package andel.operation

import andel.text.Text
import andel.text.TextRange
import fleet.common.document.Document

class Operation(val replacements: List<Replace>) {
  /** Replaces [start, end) of the original text with text. */
  data class Replace(val start: Long, val end: Long, val text: String)

  /** The text after the operation; the replacements refer to the original text and do not overlap. */
  fun apply(text: Text): Text {
    val original = text.toString()
    val result = StringBuilder()
    var offset = 0
    for (r in replacements.sortedBy { it.start }) {
      result.append(original, offset, r.start.toInt()).append(r.text)
      offset = r.end.toInt()
    }
    return Text(result.append(original, offset, original.length).toString())
  }
}

fun composeAll(operations: List<Operation>): Operation = Operation(operations.flatMap { it.replacements })

/** A range of a document as it was when the range was taken. */
class CapturedTextRange(val range: TextRange)

/** The captured range in the document's current text. */
fun CapturedTextRange.rebase(document: Document): TextRange =
  TextRange(range.start.coerceAtMost(document.text.charCount), range.end.coerceAtMost(document.text.charCount))

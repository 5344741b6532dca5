// Working replacement for the editor's text range: start inclusive, end exclusive.
package andel.text

data class TextRange(val start: Long, val end: Long) {
  constructor(start: Int, end: Int) : this(start.toLong(), end.toLong())

  val length: Long get() = end - start
}

// Plain stand-in for the host's UI context: renders the UI as plain text lines and keeps the text
// inputs and checkboxes, so that a caller can type into one or click one.
package noria

class NoriaContext {
  val lines = mutableListOf<String>()
  val textInputs = mutableListOf<(String) -> Unit>()
  val checkboxes = mutableListOf<Pair<String, () -> Unit>>()

  fun line(text: String) {
    lines.add(text)
  }

  /** Runs content in a context of its own that shares the inputs; returns the lines it rendered. */
  fun nested(content: NoriaContext.() -> Unit): List<String> {
    val child = NoriaContext()
    child.content()
    textInputs.addAll(child.textInputs)
    checkboxes.addAll(child.checkboxes)
    return child.lines
  }
}

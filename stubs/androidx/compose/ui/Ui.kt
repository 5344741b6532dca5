// Plain stand-in for the UI toolkit's modifiers and alignments.
package androidx.compose.ui

interface Modifier {
  /**
   * Ignores fraction, unlike Compose, where weight sizes by it.
   */
  fun weight(fraction: Float): Modifier = this

  companion object : Modifier
}

object Alignment {
  val CenterVertically = "center-vertically"
}

// Plain stand-in for the UI toolkit's layouts: a column keeps its children's lines, a row joins
// them into one line.
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import noria.NoriaContext

fun NoriaContext.Column(content: NoriaContext.() -> Unit) {
  nested(content).forEach { line(it) }
}

fun NoriaContext.Row(verticalAlignment: String? = null, content: NoriaContext.() -> Unit) {
  line(nested(content).joinToString(" "))
}

fun NoriaContext.Spacer(modifier: Modifier) {}

/**
 * Ignores width, unlike Compose, which sets the preferred width.
 */
fun Modifier.width(width: Dp): Modifier = this

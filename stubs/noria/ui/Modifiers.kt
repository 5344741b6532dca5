// Plain stand-in for the host's UI modifiers.
package noria.ui

import androidx.compose.ui.Modifier
import noria.NoriaContext

fun NoriaContext.withModifier(modifier: Modifier, content: NoriaContext.() -> Unit) = content()

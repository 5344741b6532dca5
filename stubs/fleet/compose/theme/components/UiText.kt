// Plain stand-in for the host's text component.
package fleet.compose.theme.components

import noria.NoriaContext

fun NoriaContext.UiText(text: String, color: String? = null) = line(text)

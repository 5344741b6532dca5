// Plain stand-in for the host's UI boundary.
package noria.ui.core

import noria.NoriaContext

fun NoriaContext.boundary(content: NoriaContext.() -> Unit) = content()

// Plain stand-in for the host's theme: a key names a colour or an icon, and the theme gives the name.
package fleet.compose.theme

import noria.NoriaContext

data class ThemeKey<T>(val id: String)

object Theme {
  operator fun get(key: ThemeKey<String>): String = key.id
}

val NoriaContext.theme: Theme get() = Theme

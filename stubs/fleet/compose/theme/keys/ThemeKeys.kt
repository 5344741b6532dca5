// Plain stand-in for the host's theme keys.
package fleet.compose.theme.keys

import fleet.compose.theme.ThemeKey

object ThemeKeys {
  val textSecondary = ThemeKey<String>("text.secondary")
}

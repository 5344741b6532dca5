// Plain stand-in for the host's icon keys: each names its icon.
package fleet.frontend.icons

import fleet.compose.theme.ThemeKey

object IconKeys {
  val moduleActive = ThemeKey<String>("moduleActive")

  object FileTypes {
    val c = ThemeKey<String>("fileTypes.c")
    val cpp = ThemeKey<String>("fileTypes.cpp")
    val cuda = ThemeKey<String>("fileTypes.cuda")
  }

  object Nodes {
    val `class` = ThemeKey<String>("nodes.class")
    val classInitializer = ThemeKey<String>("nodes.classInitializer")
    val enum = ThemeKey<String>("nodes.enum")
    val function = ThemeKey<String>("nodes.function")
    val method = ThemeKey<String>("nodes.method")
    val variable = ThemeKey<String>("nodes.variable")
  }
}

// Plain stand-in for the host's settings page parts: a setting's name, and a checkbox bound to a
// boolean setting in a settings location.
package fleet.plugins.misc.frontend.settings

import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsValues
import fleet.frontend.settings.getPresentableName
import noria.NoriaContext

fun NoriaContext.renderName(name: String, textMatch: String?) = line(name)

fun NoriaContext.checkboxWithDetails(
  key: SettingsKey<Boolean>,
  location: SettingsFileLocation,
  textMatch: String?,
  details: NoriaContext.() -> Unit,
) {
  line("[${if (SettingsValues[key, location]) "x" else " "}] ${key.getPresentableName()}")
  checkboxes.add(key.key to { SettingsValues[key, location] = !SettingsValues[key, location] })
  details()
}

// Plain stand-in for the host's settings registration: each setting with its presentable name,
// group, renderer and priority, shown in the settings page or hidden from it.
package fleet.frontend.settings

import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.kernel.plugins.ContributionScope
import noria.NoriaContext

sealed class SettingsGroup(val name: String) {
  class Root(name: String) : SettingsGroup(name)
  class Subgroup(name: String, val parent: SettingsGroup) : SettingsGroup(name)

  override fun toString(): String = if (this is Subgroup) "$parent / $name" else name
}

object SettingsGroups {
  val tools: SettingsGroup = SettingsGroup.Root("Tools")
}

typealias SettingRenderer = NoriaContext.(SettingsFileLocation, String?, Any?) -> Unit

class SettingRegistration<T>(val key: SettingsKey<T>) {
  var presentableName: String? = null
  var group: SettingsGroup? = null
  var renderer: SettingRenderer? = null
  var priority: Int = 0
  var shownInUi: Boolean = true

  inner class Ui {
    fun setPresentableName(name: String) {
      presentableName = name
    }

    fun setGroup(settingsGroup: SettingsGroup) {
      group = settingsGroup
    }

    fun renderer(render: SettingRenderer) {
      renderer = render
    }
  }

  fun ui(configure: Ui.() -> Unit) = Ui().configure()
}

class SettingsRegistrar {
  val registrations = mutableListOf<SettingRegistration<*>>()

  fun <T> setting(key: SettingsKey<T>, configure: SettingRegistration<T>.() -> Unit = {}) {
    registrations.add(SettingRegistration(key).apply(configure))
  }

  fun changeSettingPriority(key: SettingsKey<*>, priority: Int) {
    registration(key)?.priority = priority
  }

  fun registration(key: SettingsKey<*>) = registrations.firstOrNull { it.key == key }

  override fun toString(): String = "${registrations.size} settings"
}

fun ContributionScope.settings(register: SettingsRegistrar.() -> Unit) {
  contribute(SettingsRegistrar().apply(register))
}

private fun registration(key: SettingsKey<*>) =
  ContributionScope.loaded.flatMap { it.contributed<SettingsRegistrar>() }.firstNotNullOfOrNull { it.registration(key) }

fun SettingsKey<*>.getPresentableName(): String? = registration(this)?.presentableName

fun showInUi(key: SettingsKey<*>) {
  registration(key)?.shownInUi = true
}

fun hideFromUi(key: SettingsKey<*>) {
  registration(key)?.shownInUi = false
}

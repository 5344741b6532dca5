// Plain stand-in for the host's settings values: a key with a default, and a value per settings
// location.
package fleet.common.settings

data class SettingsKey<T>(val key: String, val defaultValue: T)

data class SettingsFileLocation(val name: String)

object SettingsValues {
  private val values = mutableMapOf<Pair<SettingsKey<*>, SettingsFileLocation>, Any?>()

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: SettingsKey<T>, location: SettingsFileLocation): T =
    if ((key to location) in values) values[key to location] as T else key.defaultValue

  operator fun <T> set(key: SettingsKey<T>, location: SettingsFileLocation, value: T) {
    values[key to location] = value
  }
}

suspend fun <T> changeInLocation(key: SettingsKey<T>, location: SettingsFileLocation, value: T) {
  SettingsValues[key, location] = value
}

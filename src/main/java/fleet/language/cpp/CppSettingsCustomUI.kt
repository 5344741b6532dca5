/*
 * Registers the C++ clangd settings with the settings UI and keeps their visibility in step with
 * the project. cppUiSettings gives selected keys a display name, a Clangd or Clangd Indexer
 * subgroup and, for some, a custom renderer with a restart note, then sets each clangd UI
 * setting's priority from its list position. addRemoveClangdSettings watches the shared project
 * roots and shows or hides the same clangd UI settings as a root tagged "clangd" appears or
 * disappears.
 */
package fleet.language.cpp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.changeInLocation
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.cpp.common.FleetClangdSettingsKeys
import fleet.frontend.settings.SettingsGroup
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.SettingsRegistrar
import fleet.frontend.settings.getPresentableName
import fleet.frontend.settings.hideFromUi
import fleet.frontend.settings.showInUi
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.plugins.misc.frontend.settings.checkboxWithDetails
import fleet.plugins.misc.frontend.settings.renderName
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.ui.components.TextInput
import noria.ui.core.boundary
import noria.ui.withModifier

/**
 * Both subgroups sit under the tools group; indexer-specific switches go in the first, other
 * clangd options in the second.
 */
private val clangdIndexerSettingsGroup = SettingsGroup.Subgroup("Clangd Indexer", SettingsGroups.tools)
private val clangdSettingsGroup = SettingsGroup.Subgroup("Clangd", SettingsGroups.tools)

/**
 * Rendered beneath the controls of settings that only take effect after a restart, in the theme's
 * secondary text colour.
 */
@Composable
private fun NoriaContext.requiresRestartNote() {
  Row {
    UiText(
      "Requires an IDE restart",
      color = theme[ThemeKeys.textSecondary]
    )
  }
}

/**
 * Keys registered without a block keep their default presentation; pluginScope is needed only so
 * the arguments field can launch its write.
 */
fun SettingsRegistrar.cppUiSettings(pluginScope: PluginScope) {
  setting(FleetClangdSettingsKeys.useJbClangdSettingsKey)
  setting(FleetClangdSettingsKeys.useJbFleetModeKey)
  setting(FleetClangdSettingsKeys.compilationDatabases) {
    ui {
      setPresentableName("Compilation databases")
      setGroup(clangdSettingsGroup)
    }
  }
  setting(FleetClangdSettingsKeys.customClangdArguments) {
    ui {
      setPresentableName("Clangd arguments")
      setGroup(clangdSettingsGroup)
      // The renderer receives the settings file location, so edits land in the file being shown
      // rather than a fixed one.
      renderer { settingsFileLocation, textMatch, _ ->
        Column {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // The non-null assertion holds because the presentable name is set a few lines above.
            renderName(FleetClangdSettingsKeys.customClangdArguments.getPresentableName()!!, textMatch)
            Spacer(modifier = Modifier.width(8.dp))
            withModifier(Modifier.weight(1f)) {
              boundary {
                // The input always starts empty, and each edit is split on single spaces, so
                // "-log=verbose  -j=4" becomes ["-log=verbose", "", "-j=4"].
                TextInput("", placeholder = "-log=verbose -ranking-model=heuristics") { text ->
                  pluginScope.launch {
                    // The write runs in a pluginScope coroutine, outside the text input callback.
                    changeInLocation(FleetClangdSettingsKeys.customClangdArguments, settingsFileLocation, text.split(" "))
                  }
                }
              }
            }
          }
          requiresRestartNote()
        }
      }
    }
  }
  setting(FleetClangdSettingsKeys.enableHiddenClangdTweaks) {
    ui {
      setPresentableName("Enable hidden tweaks")
      setGroup(clangdSettingsGroup)
      renderer { settingsFileLocation, textMatch, _ ->
        Column {
          checkboxWithDetails(FleetClangdSettingsKeys.enableHiddenClangdTweaks, settingsFileLocation, textMatch) {
            requiresRestartNote()
          }
        }
      }
    }
  }
  setting(FleetClangdSettingsKeys.useMultipleCDBs)

  setting(FleetClangdSettingsKeys.useOnlyUserDefinedCDBs)

  setting(FleetClangdSettingsKeys.useClangdDynamicIndex) {
    ui {
      setPresentableName("Use dynamic clangd index")
      setGroup(clangdIndexerSettingsGroup)
      renderer { settingsFileLocation, textMatch, _ ->
        Column {
          checkboxWithDetails(FleetClangdSettingsKeys.useClangdDynamicIndex, settingsFileLocation, textMatch) {
            requiresRestartNote()
          }
        }
      }
    }
  }

  setting(FleetClangdSettingsKeys.useJbClangdIndexer) {
    ui {
      setPresentableName("Use JetBrains clangd for indexing")
      setGroup(clangdIndexerSettingsGroup)
      renderer { settingsFileLocation, textMatch, _ ->
        Column {
          checkboxWithDetails(FleetClangdSettingsKeys.useJbClangdIndexer, settingsFileLocation, textMatch) {
            requiresRestartNote()
          }
        }
      }
    }
  }
  // Priority falls by 5 per position: the first setting gets 100, the second 95, the fifth 80, so
  // the UI order follows the list order.
  FleetClangdSettingsKeys.clangdUISettings.forEachIndexed { index, setting ->
    changeSettingPriority(setting, (100 - index * 5))
  }

}

suspend fun addRemoveClangdSettings() {
  // True when any shared project root carries the label "clangd"; with no roots it is false and
  // the settings are hidden.
  queryAsFlow { SharedProjectRootEntity.all().any { it.tag.label == "clangd" } }
    .distinctUntilChanged()
    .collectLatest { hasClangd ->
      if (hasClangd) {
        // distinctUntilChanged means this branch only runs on a change from false to true, and
        // collectLatest cancels a pass that is still running when a newer value arrives.
        FleetClangdSettingsKeys.clangdUISettings.forEach {
          showInUi(it)
        }
      } else {
        FleetClangdSettingsKeys.clangdUISettings.forEach {
          hideFromUi(it)
        }
      }
    }
}

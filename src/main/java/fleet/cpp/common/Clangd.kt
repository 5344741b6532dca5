/*
 * Declares the clangd identifiers the plugin's parts share: the configurator id, the id of the
 * missing-compilation-command problem, an event log group, and nine settings keys with their
 * defaults. Every boolean key defaults to false and every list key to empty. clangdUISettings
 * picks five of the nine keys for the settings page, in the order the page shows them.
 */
package fleet.cpp.common

import fleet.common.fus.EventLogGroup
import fleet.common.settings.SettingsKey

const val CLANGD_CONFIGURATOR_ID = "clangd"

const val clangSmartModeNoComplicationCommandProblemId = "clang-no-compilation-command"

object ClangdIndexerReports {
  val EventGroup = EventLogGroup("cpp.clangd.indexer", 1)
}

object FleetClangdSettingsKeys {
  val useJbClangdSettingsKey = SettingsKey("clangd.useJbClangd", false)
  val useJbFleetModeKey = SettingsKey("clangd.useJbFleetMode", false)
  val compilationDatabases = SettingsKey("clangd.compilationDatabases", emptyList<String>())
  val customClangdArguments = SettingsKey("clangd.customArguments", emptyList<String>())
  val enableHiddenClangdTweaks = SettingsKey("clangd.enableHiddenTweaks", false)
  val useMultipleCDBs = SettingsKey("clangd.useMultipleCompilationDatabases", false)
  val useOnlyUserDefinedCDBs = SettingsKey("clangd.useOnlyUserDefinedCompilationDatabases", false)
  val useClangdDynamicIndex = SettingsKey("clangd.useDynamicIndex", false)
  val useJbClangdIndexer = SettingsKey("clangd.useJbClangdIndexer", false)

  /**
   * The settings the page shows, in its order; shown only for projects that use clangd.
   */
  val clangdUISettings = listOf(
    compilationDatabases,
    customClangdArguments,
    enableHiddenClangdTweaks,
    useClangdDynamicIndex,
    useJbClangdIndexer,
  )
}

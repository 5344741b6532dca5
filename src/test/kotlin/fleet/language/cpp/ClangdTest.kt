/*
 * Tests what the C++ plugin registers for clangd: the settings registrations, how their rendered
 * inputs store values, visibility tied to a project root tagged clangd, the ad hoc configurators
 * for C, C++ and CUDA, the compilation-database problem action, and the log markup entity type.
 * Each setting is rendered through its own renderer into a fresh NoriaContext and writes to a
 * "test" location, where the assertions read it back.
 */
package fleet.language.cpp

import com.jetbrains.rhizomedb.Db
import fleet.common.fs.ProjectRootTag
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsValues
import fleet.cpp.common.FleetClangdSettingsKeys
import fleet.cpp.common.clangSmartModeNoComplicationCommandProblemId
import fleet.frontend.settings.SettingsRegistrar
import fleet.plugins.smartMode.common.api.AdhocProjectConfigurator
import fleet.plugins.smartMode.frontend.api.SmartModeProblemActionEntity
import noria.NoriaContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class ClangdTest {
  /**
   * Exactly one settings registrar is expected. The getter reads it anew each time, so shownInUi
   * reflects the database at that moment.
   */
  private val registrations get() = host.contributed<SettingsRegistrar>().single().registrations
  private val location = SettingsFileLocation("test")

  /**
   * Renders the one registration with the given key; its lines, text inputs and checkboxes are
   * then read off the returned context.
   */
  private fun render(key: String) = NoriaContext().apply {
    registrations.single { it.key.key == key }.renderer!!.invoke(this, location, null, null)
  }

  @Test
  fun `the settings page lists the clangd settings by group, name and priority`() {
    assertEquals(
      listOf(
        "Compilation databases Tools / Clangd 100", "Clangd arguments Tools / Clangd 95",
        "Enable hidden tweaks Tools / Clangd 90", "Use dynamic clangd index Tools / Clangd Indexer 85",
        "Use JetBrains clangd for indexing Tools / Clangd Indexer 80",
      ),
      registrations.filter { it.presentableName != null }.map { "${it.presentableName} ${it.group} ${it.priority}" },
    )
    // Nine registrations, one per key, but only the five with a presentable name are on the page.
    assertEquals(9, registrations.size)
  }

  @Test
  fun `typing arguments stores them as a list`() {
    val page = render("clangd.customArguments")
    assertEquals(listOf("Clangd arguments [-log=verbose -ranking-model=heuristics]", "Requires an IDE restart"), page.lines)
    // The typed text is split at spaces into separate arguments, as the read-back shows.
    page.textInputs.single()("-log=verbose -j=4")
    assertEquals(listOf("-log=verbose", "-j=4"), SettingsValues[FleetClangdSettingsKeys.customClangdArguments, location])
  }

  @Test
  fun `each checkbox changes its own setting and notes the restart`() {
    // Each of the three keys defaults to false, so a single click must store true.
    for (key in listOf(FleetClangdSettingsKeys.enableHiddenClangdTweaks, FleetClangdSettingsKeys.useClangdDynamicIndex, FleetClangdSettingsKeys.useJbClangdIndexer)) {
      val page = render(key.key)
      assertEquals("Requires an IDE restart", page.lines.last())
      page.checkboxes.single { it.first == key.key }.second()
      assertEquals(true, SettingsValues[key, location])
    }
  }

  @Test
  fun `the settings show only while a project root is tagged clangd`() {
    // distinct().single() requires all five page settings to share one visibility.
    fun shown() = registrations.filter { it.key in FleetClangdSettingsKeys.clangdUISettings }.map { it.shownInUi }.distinct().single()
    assertEquals(false, shown())
    val root = Db.new(SharedProjectRootEntity) { it[SharedProjectRootEntity.tagAttr] = ProjectRootTag("clangd") }
    assertEquals(true, shown())
    // Deleting the root hides the settings again, so visibility follows the live entity.
    Db.delete(root)
    assertEquals(false, shown())
  }

  @Test
  fun `C, C++ and CUDA files get the ad hoc clangd configuration`() {
    assertEquals(
      listOf("text/c clangd", "text/cpp clangd", "text/cuda clangd"),
      host.contributed<AdhocProjectConfigurator>().map { "${it.mediaType} ${it.configuration().configuratorId}" },
    )
  }

  @Test
  fun `the compilation database fix opens the help article`() {
    val entity = Db.all(SmartModeProblemActionEntity).single { it.smartModeProblemId == clangSmartModeNoComplicationCommandProblemId }
    // The action's effect is seen only on standard output, so the stream is swapped and restored
    // in finally, even if perform throws.
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out))
    try {
      entity.action.perform()
    } finally {
      System.setOut(stdout)
    }
    assertEquals("Configure…", entity.title)
    assertTrue(out.toString().contains("getting-started-with-cpp-in-fleet.html#prepare-compdb"))
  }

  @Test
  fun `the clangd log markup entity type is known after load`() {
    host
    assertTrue(ClangdLogMarkupEntity in Db.entityTypes)
  }
}

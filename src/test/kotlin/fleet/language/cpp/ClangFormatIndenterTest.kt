/*
 * Checks the C++ Enter indenter and the clang-format range formatter on small sources. A blank
 * line's indent comes from clang-format, using the .clang-format tied to the test's temp directory
 * when one exists and the editorconfig settings otherwise. An invalid config gives one
 * notification per document timestamp. config() must run before indent() for the config to count.
 */
package fleet.language.cpp

import andel.operation.CapturedTextRange
import andel.text.Text
import andel.text.TextRange
import andel.text.textLines
import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.cpp.common.ClangFormatConfigEntity
import fleet.frontend.code.formatter.api.ThirdPartyFormatter
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.lang.Indenter
import fleet.frontend.lang.IndentingContext
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.IndentingSettings
import fleet.frontend.notifications.Notifications
import fleet.protocol.code.formatter.FormattingResult
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ClangFormatIndenterTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own directory and no config
   * leaks between tests.
   */
  private val directory = Files.createTempDirectory("indent").toFile()

  /** A .clang-format document in the directory, as the host's workspace ties it to the directory. */
  private fun config(text: String, timestamp: Long = 1): DocumentEntity =
    DocumentEntity(FileAddress("$directory/.clang-format"), Text(text), timestamp, null, null).also { document ->
      Db.new(ClangFormatConfigEntity) {
        it[ClangFormatConfigEntity.directoryAddressAttr] = FileAddress(directory.path)
        it[ClangFormatConfigEntity.configDocumentAttr] = document
      }
    }

  /**
   * Indents the zero-based line as if Enter were pressed at its start, for a file a.cpp in the
   * temp directory, so any earlier config() applies; null means no answer.
   */
  private fun indent(text: String, line: Int, editorConfigs: EditorConfigs = EditorConfigs()): String? {
    val document = Text(text)
    val context = IndentingContext(document, FileAddress("$directory/a.cpp"), IndentingSettings(editorConfigs))
    return registered<Indenter>("indenter").indent(textLines(document.view())[line].fromChar, parse(text), context, IndentingMode.Enter)?.value
  }

  @Test
  fun `a blank line gets the indent clang-format gives it, with the nearest config`() {
    val text = "int f(int a) {\nif (a) {\n\n}\n}\n"
    // Without a config the nested blank line gets four spaces; the config with width 8 doubles
    // that.
    assertEquals("    ", indent(text, 2))
    config("IndentWidth: 8\n")
    assertEquals("        ", indent(text, 2))
  }

  @Test
  fun `the placeholder follows what precedes the blank line`() {
    // Each blank line is found as the first empty line of its text. The seven spaces align with
    // "int b" under "int a", since "void f(" is 7 chars. The six spaces put a missing body after
    // if, for, else or do two for the block plus four more.
    for ((text, expected) in listOf(
      "void f() {\n  // note\n\n  g();\n}\n" to "  ",
      "void f(int a,\n\n       int b);\n" to "       ",
      "void f() {\n  g();\n\n}\n" to "  ",
      "void f() {\n  g();\n\n#endif\n}\n" to "  ",
      "void f() {\n  if (a)\n\n}\n" to "      ",
      "void f() {\n  for (;;)\n\n}\n" to "      ",
      "void f() {\n  if (a) g(); else\n\n}\n" to "      ",
      "void f() {\n  do\n\n}\n" to "      ",
    )) assertEquals(expected, indent(text, text.lines().indexOfFirst { it.isEmpty() }), text)
  }

  @Test
  fun `with tabs the editorconfig gives the tab width, not the indent size`() {
    val text = "void f() {\n  if (a)\n\n}\n"
    // With no config and tab indent, the two levels come out as two tabs.
    assertEquals("\t\t", indent("void f() {\n\tif (a)\n\n}\n", 2, EditorConfigs(tabIndent = true, indentSize = 4, tabWidth = 8)))
    config("IndentWidth: 3\n")
    // Once a config exists it takes over, and the same editorconfig settings give five spaces
    // instead of tabs.
    assertEquals("     ", indent(text, 2, EditorConfigs(tabIndent = true, indentSize = 4, tabWidth = 8)))
  }

  @Test
  fun `an invalid config is reported once for each version of it`() {
    // The unclosed "[" makes this config invalid.
    val document = config("IndentWidth: [\n")
    // The notification list is shared, so the test counts from its current size.
    val reported = Notifications.shown.size
    indent("int a;\n\n", 1)
    indent("int a;\n\n", 1)
    // Two indents against the same config version give one notification, not two.
    assertEquals(reported + 1, Notifications.shown.size)
    assertTrue(Notifications.shown.last().startsWith("Invalid .clang-format"))
    // A new timestamp makes this a new version of the config, which is reported again.
    document.timestamp = 2
    indent("int a;\n\n", 1)
    assertEquals(reported + 2, Notifications.shown.size)
  }

  @Test
  fun `reformatting a range changes that range and nothing outside it`() = runBlocking {
    val formatter = host.contributed<ThirdPartyFormatter>().single().formatter
    // Offsets count chars: the first line with its newline is 9 chars, though "größe" is longer in
    // UTF-8 bytes. The range 9 to 39 starts at "int  f(" and ends two spaces into the line with
    // return.
    val text = "// größe\nint  f( int a ){\nint b=a+1;\n  return b ;}\nint g(){return 1;}\n"
    val document = DocumentEntity(FileAddress("$directory/a.cpp"), Text(text), 1, cppLanguageId, CppMediaType)
    assertTrue(formatter.mayFormatDocument(document))
    // A document without an address, language or media type is refused.
    assertFalse(formatter.mayFormatDocument(DocumentEntity(null, Text(text), 1, null, null)))
    val result = formatter.formatRanges(document, listOf(CapturedTextRange(TextRange(9, 39)))) as FormattingResult.Success
    // The whole of f, including the line the range only entered, is reformatted, while g after it
    // stays as written.
    assertEquals("// größe\nint f(int a) {\n    int b = a + 1;\n    return b;\n}\nint g(){return 1;}\n", result.operation.operation.apply(document.text).toString())
  }
}

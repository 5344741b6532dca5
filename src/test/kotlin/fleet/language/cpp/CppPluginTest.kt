/*
 * Checks what loading the plug-in contributes to the host: the kinds and counts of registrations,
 * which media types each file name matches, and how detectCppLanguage chooses C++, C or no answer
 * from a text's headers and tokens. Every test reads the same lazily loaded host.
 */
package fleet.language.cpp

import andel.text.Text
import fleet.common.fus.EventLogGroupRegistration
import fleet.frontend.code.formatter.api.ThirdPartyFormatter
import fleet.frontend.document.LanguageDetector
import fleet.frontend.lang.AspectsRegistrar
import fleet.frontend.lang.LanguageContribution
import fleet.frontend.language.MediaTypeRegistration
import fleet.frontend.settings.SettingsRegistrar
import fleet.kernel.plugins.Worker
import fleet.plugins.smartMode.frontend.api.SmartModeProblemAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CppPluginTest {
  @Test
  fun `load registers every part with the host`() {
    // The language parts are listed in registration order. The other tests fetch each part by one
    // of these kind names through registered.
    assertEquals(
      listOf("parser", "nodeHighlighter", "semanticHighlightingMapper", "frontendMarkup", "indenter", "langPeculiarities", "commenter", "typingAssists"),
      host.contributed<LanguageContribution>().map { it.kind },
    )
    // There are three registrations, C, C++ and CUDA, as the display names in the next test show.
    assertEquals(3, host.contributed<MediaTypeRegistration>().size)
    assertEquals(listOf(200), host.contributed<LanguageDetector>().map { it.priority })
    assertEquals(listOf("clang-format"), host.contributed<ThirdPartyFormatter>().map { it.name })
    assertTrue(host.contributed<AspectsRegistrar>().single().factories.isNotEmpty())
    assertEquals(1, host.contributed<SettingsRegistrar>().size)
    assertEquals(listOf("addRemoveClangdSettings"), host.contributed<Worker>().map { it.name })
    assertEquals(listOf("Configure Compilation Database"), host.contributed<SmartModeProblemAction>().map { it.title })
    assertEquals(1, host.contributed<EventLogGroupRegistration>().size)
  }

  @Test
  fun `media types by file extension`() {
    // A name can match more than one registration: a.h is claimed by both C and C++, in the order
    // they were registered.
    fun mediaTypes(name: String) = host.contributed<MediaTypeRegistration>()
      .filter { r -> r.fileNameMatcher.any { it.matches(name) } }.map { it.displayName }
    assertEquals(listOf("C"), mediaTypes("a.c"))
    assertEquals(listOf("C", "C++"), mediaTypes("a.h"))
    for (name in listOf("a.cc", "a.cpp", "a.cxx", "a.m", "a.mm", "a.hpp", "a.hxx")) assertEquals(listOf("C++"), mediaTypes(name))
    assertEquals(listOf("CUDA"), mediaTypes("a.cu"))
    assertEquals(listOf("CUDA"), mediaTypes("a.cuh"))
    // A name that is only "cpp", with no dot, matches no registration.
    assertEquals(emptyList<String>(), mediaTypes("cpp"))
  }

  @Test
  fun `detection tells C++ from C by headers and C++-only tokens`() {
    fun detect(text: String) = detectCppLanguage(Text(text))?.mediaType
    // Each sample has one C++ sign: the C++-only header vector, template, <=>, the alternative
    // spelling and, the digraph <:, or the pointer-to-member forms ::* and .*.
    for (cpp in listOf(
      "#include <vector>\n", "#include <stdio.h>\ntemplate <class T> T f();", "#include \"a.h\"\nint x = a <=> b;",
      "#include <stdio.h>\nint x = a and b;", "#include <stdio.h>\nint a<:3:>;", "#include <stdio.h>\nint (A::*p) = &A::x; int y = o.*p;",
    )) assertEquals(CppMediaType, detect(cpp), cpp)
    // A quoted "vector" and an identifier that only contains template do not count as C++ signs,
    // so the C headers decide and the result is C.
    assertEquals(CMediaType, detect("#include <stdio.h>\n#include \"vector\"\nint template_count;"))
    // Text with no include and no C++-only token gives null rather than C.
    assertNull(detect("int main() { return 0; }"))
    // An include that comes after 200 newlines is not found, so detection reads only a leading
    // part of the text.
    assertNull(detect("\n".repeat(200) + "#include <vector>\n"))
  }
}

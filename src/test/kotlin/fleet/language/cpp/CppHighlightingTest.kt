/*
 * Checks the colours given to C/C++ code in two ways. The node highlighter is applied to every
 * node of a parsed text and must map tokens and named declarations to text-attribute keys. The
 * semantic-highlighting mapper must map clangd token types and modifiers to keys, or to null.
 */
package fleet.language.cpp

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import noria.model.components.editor.SemanticHighlightingMapper
import noria.model.components.editor.TextAttributesKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CppHighlightingTest {
  /**
   * Gives a "text -> key" entry for each node that the highlighter colours and drops nodes it maps
   * to null, so the tests check membership but not order.
   */
  private fun highlight(text: String): List<String> {
    val highlighter = registered<(SyntaxNode) -> TextAttributesKey?>("nodeHighlighter")
    return allNodes(parse(text)).mapNotNull { node -> highlighter(node)?.let { "${node.text} -> ${it.name}" } }
  }

  @Test
  fun `tokens get the keys of their kinds`() {
    val keys = highlight("#include <vector>\n// TODO: later\nint n = 42 + sizeof(x); const char* s = \"a\\n\"; this;\n")
    for (expected in listOf(
      "#include -> metadata", "<vector> -> string", "// TODO: later -> comment", "TODO: later -> comment.todo",
      "int -> type", "42 -> number", "+ -> punctuation.operator", "sizeof -> keyword", "const -> keyword",
      "\"a\\n\" -> string", "this -> this",
    )) assertTrue(expected in keys, expected)
  }

  @Test
  fun `identifiers are coloured by the node they name`() {
    val keys = highlight(
      """
      |template <typename T, int N> class Box {};
      |struct P { int f; }; union U {}; enum E { A }; namespace ns {}
      |T run(int arg) { obj.member = call(arg); Box<T, N>::make(); }
      |""".trimMargin()
    )
    // T is expected both as type.parameter at its declaration and as plain type at a use. N, a
    // non-type parameter, is expected as variable, and the namespace ns as class.
    for (expected in listOf(
      "T -> type.parameter", "N -> variable", "Box -> class", "P -> struct", "f -> variable", "U -> class",
      "E -> enum", "A -> field", "ns -> class", "run -> function.declaration", "arg -> parameter",
      "member -> field", "call -> function.call", "T -> type",
    )) assertTrue(expected in keys, "$expected in $keys")
  }

  @Test
  fun `clangd semantic tokens map to scheme keys`() {
    val mapper = registered<SemanticHighlightingMapper>("semanticHighlightingMapper")
    // The second argument is always "x", so only the type and the modifiers vary between these
    // cases.
    fun map(type: String, vararg modifiers: String) = mapper.mapTextAttributeKey(type, "x", modifiers.toList())?.name
    assertEquals("function.declaration", map("function", "declaration"))
    assertEquals("function.call", map("method"))
    assertEquals("function.declaration", map("class", "constructorOrDestructor"))
    assertEquals("class", map("class"))
    assertEquals("field.static", map("enumMember"))
    // With both constant and mutable the key is plain variable, while mutable alone gives
    // variable.mutable.
    assertEquals("variable", map("variable", "constant", "mutable"))
    assertEquals("variable.mutable", map("variable", "mutable"))
    assertEquals("metadata", map("macro"))
    assertEquals("type.parameter", map("concept"))
    // Both an unknown type and label map to null, so those tokens get no key.
    assertEquals(null, map("unknown"))
    assertEquals(null, map("label"))
  }
}

/*
 * Tests the aspects that C++ node types carry: fold regions with placeholders and default state,
 * structure presentations with icons, and brace pairing with closing suggestions. Each test parses
 * a source string and reads aspects off its nodes, or off one leaf's type. Results are turned into
 * strings so one list comparison checks their order and content.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.frontend.lang.BraceNodeAspect
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.LAngleBraceNodeAspect
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.SimpleBraceNodeAspect
import fleet.frontend.lang.aspectOf
import noria.model.components.editor.SuggestClosing
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CppAspectsTest {
  /**
   * Each fold prints the node type, the text its region covers, the placeholder and whether the
   * region starts folded.
   */
  private fun folds(text: String) = aspects(text, FoldableNodeAspect.Id).flatMap { (node, aspect) ->
    aspect.foldableRegions(node).map { "${node.type} ${text.substring(it.start.toInt(), it.end.toInt())} -> ${aspect.placeholder(node)} ${aspect.defaultFolded(node, it)}" }
  }

  private fun structure(text: String) = aspects(text, PresentableNodeAspect.Id).map { (node, aspect) -> "${aspect.presentation(node)} ${aspect.icon(node).id}" }

  @Test
  fun `blocks, statements, includes, cases, arguments, directives and comments fold`() {
    val text = "#include <a.h>\n#include <b.h>\n#define D(x) \\\n  x\n/* a\n b */\n" +
      "void f() {\n  switch (k) {\n    case 1: { k = 2; }\n    case 2: k = 3;\n  }\n  g();\n  h(1,\n    2);\n  int v[] = {1};\n}\n"
    // The empty argument list of g() still yields a region, as does the one-element initializer
    // {1}.
    assertEquals(
      listOf(
        "PP_INCLUDES_LIST #include <a.h>\n#include <b.h> -> #include ... true",
        "PP_DIRECTIVE #define D(x) \\\n  x -> #define D(x) ... false",
        "BLOCK_COMMENT /* a\n b */ -> /*...*/ false",
        "FUNCTION_DECLARATION  {\n  switch (k) {\n    case 1: { k = 2; }\n    case 2: k = 3;\n  }\n  g();\n  h(1,\n    2);\n  int v[] = {1};\n} ->  {...} false",
        "SWITCH  {\n    case 1: { k = 2; }\n    case 2: k = 3;\n  } ->  {...} false",
        "SWITCH_CASE  { k = 2; } ->  {...} false",
        "SWITCH_CASE  k = 3; ->  ... false",
        "CALL_ARGS_LIST () -> (...) false",
        "CALL_ARGS_LIST (1,\n    2) -> (1,...) false",
        "BLOCK_LIST {1} -> {...} false",
      ),
      folds(text),
    )
    // A single include still forms an includes list but is not folded by default, unlike two. A
    // one-argument call keeps "(a)" as its placeholder.
    assertEquals(listOf("PP_INCLUDES_LIST #include <a.h> -> #include ... false", "CALL_ARGS_LIST (a) -> (a) false"), folds("#include <a.h>\nint x = f(a);"))
  }

  @Test
  fun `structure presents declarations with templates, and placeholders for missing names`() {
    val text = """
      |template <class T, class... Args> class Box { Box(int a); ~Box(); T get() const; bool operator<(const Box& o) const; };
      |struct { int q; } anon;
      |union U {}; enum E { A };
      |namespace { int hidden; }
      |namespace outer {}
      |auto twice(int z) -> long;
      |int operator+(A a, A b);
      |""".trimMargin()
    // Missing names show as "???", and an anonymous namespace as plain "namespace". A trailing
    // return type moves to the front, as in "long twice(int z)". The const qualifier does not
    // appear in method presentations, and a constructor gets the classInitializer icon.
    assertEquals(
      listOf(
        "class Box<T, Args...> nodes.class", "Box(int a) nodes.classInitializer", "~Box() nodes.method",
        "T get() nodes.method", "bool operator<(const Box& o) nodes.method",
        "struct ??? nodes.class", "int q nodes.variable", "??? anon nodes.variable",
        "union U nodes.enum", "enum E nodes.enum",
        "namespace moduleActive", "int hidden nodes.variable", "namespace outer moduleActive",
        "long twice(int z) nodes.function", "int operator+(A a, A b) nodes.function",
      ),
      structure(text),
    )
  }

  @Test
  fun `braces suggest their closing and know their pairs`() {
    val text = "template <class T> int f(int a[2]) { return a < b; }"
    val root = parse(text)
    // Finds the zero-based nth occurrence of symbol by searching from one past the previous hit,
    // then reports the pairing of the leaf there.
    fun brace(symbol: String, nth: Int = 0): String {
      var offset = -1
      // For "<" with nth 1, the first hit is offset 9 in "template <" and the second is the
      // comparison "a < b".
      repeat(nth + 1) { offset = text.indexOf(symbol, offset + 1) }
      val leaf = root.leafByOffset(offset.toLong())!!
      return when (val aspect = aspectOf(BraceNodeAspect.Id, leaf.type)) {
        is SimpleBraceNodeAspect -> "${aspect.pairedNodeType} ${aspect.shouldSuggestClosing(leaf)}"
        is LAngleBraceNodeAspect -> {
          var previous = leaf.leafLeft()
          // Whitespace leaves are passed over to reach the token before '<', as in the example's
          // brace command.
          while (previous != null && previous.type in aspect.getWhiteSpaceNodeTypes()) previous = previous.leafLeft()
          "${aspect.rightBraceNodeType} ${aspect.shouldSuggestClosing(previous!!, offset.toLong())}"
        }
        else -> "none"
      }
    }
    assertEquals(") ${SuggestClosing.Visible("(", ")")}", brace("("))
    assertEquals("] ${SuggestClosing.Visible("[", "]")}", brace("["))
    assertEquals("} ${SuggestClosing.Visible("{", "}")}", brace("{"))
    // After "template" a '<' suggests its closing, while the '<' in "a < b" does not.
    assertEquals("> true", brace("<"))
    assertEquals("> false", brace("<", 1))
    // Closing braces pair back with their opening types, and the Visible value holds the two
    // symbols the other way round.
    assertEquals("( ${SuggestClosing.Visible(")", "(")}", brace(")"))
    assertEquals("< ${SuggestClosing.Visible(">", "<")}", brace(">"))
    // Checked on the token type alone, with no tree involved.
    assertEquals(CppTokenTypes.LBRACE, (aspectOf(BraceNodeAspect.Id, CppTokenTypes.RBRACE) as SimpleBraceNodeAspect).pairedNodeType)
  }
}

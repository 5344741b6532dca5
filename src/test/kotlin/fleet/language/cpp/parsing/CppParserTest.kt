package fleet.language.cpp.parsing

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.language.cpp.cppParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CppParserTest {
  /**
   * Preorder: the node comes first, then each child's subtree, so the root FILE node is the first
   * entry.
   */
  private fun nodes(node: SyntaxNode): List<String> =
    listOf("${node.type}: ${node.text}") + node.childNodes().flatMap { nodes(it) }

  /**
   * Every parse first asserts that the tree's text equals the input exactly, so the parser must
   * neither lose nor duplicate a character, even in the nested-parenthesis case.
   */
  private fun parse(text: String): List<String> = cppParser.parse(text).also { assertEquals(text, it.text.toString()) }.let(::nodes)

  @Test
  fun `a C++ sample parses into its declarations and statements`() {
    val text = """
      |#include <vector>
      |#include "util.h"
      |#define MAX(a, b) \
      |  ((a) > (b) ? (a) : (b))
      |namespace geo {
      |class Shape {
      |public:
      |  Shape(int n) : n_(n) {}
      |  ~Shape() {}
      |  int area() const { return n_ * 2; }
      |  bool operator==(const Shape& o) const;
      |  int n_;
      |};
      |template <typename T, int N>
      |T sum(const std::vector<T>& v) { return v[0]; }
      |enum Color { Red, Green = 2 };
      |int run(int k) {
      |  if (k > 0) { k--; } else if (k < -5) { k++; } else { k = 0; }
      |  for (int i = 0; i < 3; i++) k++;
      |  while (k < 10) k++;
      |  do { k--; } while (k > 3);
      |  switch (k) {
      |    case 1: k = 2; break;
      |    default: break;
      |  }
      |  try { k = 1; } catch (int e) { k = 2; }
      |  auto f = [&](int y) { return y + k; };
      |label:
      |  goto label;
      |}
      |}
      |""".trimMargin()
    // Each expected entry only has to be the start of some node's string, so a node as long as the
    // class declaration is matched by its beginning. The order of entries is not checked.
    val expected = listOf(
      "PP_INCLUDES_LIST: #include <vector>\n#include \"util.h\"",
      "PP_DIRECTIVE: #define MAX(a, b) \\\n  ((a) > (b) ? (a) : (b))",
      "CLASS_DECLARATION: class Shape {", "ACCESS_SPECIFIER: public:",
      "CONSTRUCTOR_DECLARATION: Shape(int n) : n_(n) {}", "CLASS_INITIALIZER_LIST: n_(n)",
      "DESTRUCTOR_DECLARATION: ~Shape() {}", "METHOD_DECLARATION: int area() const { return n_ * 2; }",
      "OPERATOR_DECLARATION: bool operator==(const Shape& o) const;", "VARIABLE_DECLARATION_LIST: int n_;",
      "TEMPLATE_DECLARATION: template <typename T, int N>", "TEMPLATE_PARAM: typename T", "TEMPLATE_PARAM: int N",
      "FUNCTION_DECLARATION: T sum(const std::vector<T>& v) { return v[0]; }", "TEMPLATE_ARGS: <T>",
      "ENUM_DECLARATION: enum Color { Red, Green = 2 };", "ENUM_CASE: Green = 2",
      "IF_ELSE: if (k > 0) { k--; } else if (k < -5) { k++; } else { k = 0; }",
      "ELSE_IF_BRANCH: else if (k < -5) { k++; }", "ELSE_BRANCH: else { k = 0; }",
      "FOR_LOOP: for (int i = 0; i < 3; i++) k++;", "WHILE_LOOP: while (k < 10) k++;",
      "DO_WHILE_LOOP: do { k--; } while (k > 3);", "SWITCH_CASE: case 1: k = 2; break;",
      "SWITCH_CASE_STATEMENTS_BLOCK: k = 2; break;", "SWITCH_CASE: default: break;",
      "TRY_CATCH: try { k = 1; } catch (int e) { k = 2; }", "CATCH_BRANCH: catch (int e) { k = 2; }",
      "LAMBDA_EXPRESSION: [&](int y) { return y + k; }", "GOTO_LABEL: label:", "LINE_STATEMENT: goto label;",
    )
    val parsed = parse(text)
    assertEquals("FILE", parsed.first().substringBefore(':'))
    for (node in expected) assertTrue(parsed.any { it.startsWith(node) }, node)
  }

  @Test
  fun `a directive ends at a newline that no continuation escapes`() {
    // The backslash-newline keeps "  1" inside the directive, and the next newline without an
    // escape ends it, so int y; parses as an ordinary declaration.
    val parsed = parse("#define X \\\n  1\nint y;\n")
    assertTrue("PP_DIRECTIVE: #define X \\\n  1" in parsed)
    assertTrue("VARIABLE_DECLARATION_LIST: int y;" in parsed)
  }

  @Test
  fun `nesting past 200 levels is swallowed instead of recursed`() {
    // With 3000 nested parentheses, the number of PARENTHESIS_LIST nodes must stay between 50 and
    // 200, so deeper levels get no nodes of their own. The text check in parse still needs every
    // parenthesis to stay in the tree.
    val parsed = parse("int x = " + "(".repeat(3000) + "1" + ")".repeat(3000) + ";")
    assertTrue(parsed.count { it.startsWith("PARENTHESIS_LIST") } in 50..200)
  }

  @Test
  fun `final and override become soft keywords only where they are expected`() {
    // final after the class name and override after the method's parameters become CppSoftKeyword
    // nodes, while final used as a member name stays an IDENTIFIER.
    val parsed = parse("class A final : B { void f() override; int final; };")
    assertTrue("CppSoftKeyword:FINAL_KEYWORD: final" in parsed)
    assertTrue("CppSoftKeyword:OVERRIDE_KEYWORD: override" in parsed)
    assertTrue("IDENTIFIER: final" in parsed)
  }

  @Test
  fun `a TODO inside a comment is its own node`() {
    val parsed = parse("int a; // TODO: fix\n")
    assertTrue("COMMENT_TODO: TODO: fix" in parsed)
  }
}

/*
 * Runs CppAdaptedLexer over short texts and checks the token types and texts it produces: keywords
 * and identifiers that later become soft keywords, alternative operator spellings and digraphs,
 * prefixed and raw literals, comments and directives, and the splitting of greater-than compounds
 * together with the lexer state of each piece.
 */
package fleet.language.cpp.parsing

import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.TokenType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CppAdaptedLexerTest {
  /**
   * Starts the lexer on the whole text and advances until tokenType is null, collecting pairs of
   * type and text. Whitespace tokens are dropped unless keepWhitespace is set.
   */
  private fun lex(text: String, keepWhitespace: Boolean = false): List<Pair<Any?, String>> {
    val lexer = CppAdaptedLexer()
    lexer.start(text)
    val tokens = mutableListOf<Pair<Any?, String>>()
    while (lexer.tokenType != null) {
      if (keepWhitespace || lexer.tokenType != TokenType.WHITE_SPACE) tokens.add(lexer.tokenType to lexer.tokenText)
      lexer.advance()
    }
    return tokens
  }

  @Test
  fun `keywords come from the adapted provider and final and override stay identifiers`() {
    // template and nullptr are expected with CppTokenTypesExt types rather than CppTokenTypes,
    // while final and override lex as IDENTIFIER; the parser test shows them turned into soft
    // keywords.
    assertEquals(
      listOf(
        CppTokenTypesExt.TEMPLATE_KEYWORD to "template", CppTokenTypes.CLASS_KEYWORD to "class",
        CppTokenTypes.IDENTIFIER to "final", CppTokenTypes.IDENTIFIER to "override",
        CppTokenTypesExt.NULLPTR_KEYWORD to "nullptr", CppTokenTypes.INT_KEYWORD to "int",
      ),
      lex("template class final override nullptr int"),
    )
  }

  @Test
  fun `alternative spellings, digraphs and long operators`() {
    // The trailing <:: lexes as LT followed by COLON2X, not as the digraph <: followed by a colon.
    assertEquals(
      listOf(
        CppTokenTypes.ANDAND to "and", CppTokenTypes.OR to "bitor", CppTokenTypes.EXCLEQ to "not_eq",
        CppTokenTypes.LBRACE to "<%", CppTokenTypes.RBRACE to "%>", CppTokenTypes.LBRACKET to "<:",
        CppTokenTypes.RBRACKET to ":>", CppTokenTypes.HASH to "%:", CppTokenTypes.HASHHASH to "%:%:",
        CppTokenTypesExt.SPACESHIP to "<=>", CppTokenTypes.DOT_MUL to ".*", CppTokenTypes.DEREF_MUL to "->*",
        CppTokenTypes.LT to "<", CppTokenTypes.COLON2X to "::",
      ),
      lex("and bitor not_eq <% %> <: :> %: %:%: <=> .* ->* <::"),
    )
  }

  @Test
  fun `literals with prefixes, suffixes and raw strings`() {
    // Expected: the digit separator stays inside 0b1'01, suffixes such as ull and f stay in the
    // literal, the escaped quote does not end the u8 string, and the raw string runs to its )x"
    // delimiter, past the )" inside it.
    assertEquals(
      listOf(
        CppTokenTypes.INTEGER_LITERAL to "0x1F", CppTokenTypes.INTEGER_LITERAL to "42ull",
        CppTokenTypes.INTEGER_LITERAL to "0b1'01", CppTokenTypes.FLOAT_LITERAL to "1.5e3f",
        CppTokenTypes.FLOAT_LITERAL to ".5", CppTokenTypes.STRING_LITERAL to "u8\"a\\\"b\"",
        CppTokenTypes.CHARACTER_LITERAL to "L'c'", CppTokenTypes.RAW_STRING_LITERAL to "R\"x(a)\" )x\"",
      ),
      lex("0x1F 42ull 0b1'01 1.5e3f .5 u8\"a\\\"b\" L'c' R\"x(a)\" )x\""),
    )
  }

  @Test
  fun `comments and directives`() {
    assertEquals(
      listOf(
        CppTokenTypes.INCLUDE_DIRECTIVE to "#include", TokenType.WHITE_SPACE to " ",
        CppTokenTypes.HEADER_PATH_LITERAL to "<vector>", TokenType.WHITE_SPACE to "\n",
        CppTokenTypes.DEFINE_DIRECTIVE to "#define", TokenType.WHITE_SPACE to " ", CppTokenTypes.IDENTIFIER to "A",
        TokenType.WHITE_SPACE to " ", CppTokenTypes.EOL_ESCAPE to "\\\n", CppTokenTypes.HASH to "#",
        CppTokenTypes.IDENTIFIER to "A", TokenType.WHITE_SPACE to "\n", CppTokenTypes.BLOCK_COMMENT to "/* b */",
        CppTokenTypes.BLOCK_COMMENT to "/** d */", CppTokenTypes.EOL_COMMENT to "// l",
        TokenType.WHITE_SPACE to "\n", CppTokenTypes.EOL_COMMENT to "/// d",
      ),
      lex("#include <vector>\n#define A \\\n#A\n/* b *//** d */// l\n/// d", keepWhitespace = true),
    )
  }

  @Test
  fun `greater-than compounds are split into single characters`() {
    val lexer = CppAdaptedLexer()
    lexer.start("a>=b>>c>>=d")
    val tokens = mutableListOf<String>()
    while (lexer.tokenType != null) {
      tokens.add("${lexer.tokenType}@${lexer.tokenStart}-${lexer.tokenEnd}:${lexer.state}")
      lexer.advance()
    }
    // Entries are type@start-end:state. Each > is a single-character token. Every piece of a split
    // compound except the last has state -1, so >= gives -1 then 0, >> gives -1 then 0, and >>=
    // gives -1, -1, 0; all other tokens have state 0.
    assertEquals(
      listOf(
        "IDENTIFIER@0-1:0", ">@1-2:-1", "=@2-3:0", "IDENTIFIER@3-4:0", ">@4-5:-1", ">@5-6:0", "IDENTIFIER@6-7:0",
        ">@7-8:-1", ">@8-9:-1", "=@9-10:0", "IDENTIFIER@10-11:0",
      ),
      tokens,
    )
  }
}

/*
 * Checks two parts the plug-in registers for C/C++: the commenter, with its prefixes and its test
 * of which parsed comment nodes are documentation comments, and the typing assist for Enter inside
 * string literals, which returns the new text and the new caret offset.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes
import fleet.ast.AST
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.commenter.CodeDocumentationAwareCommenter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CppEditingTest {
  @Test
  fun `comment prefixes, and which comments are doc comments`() {
    val commenter = registered<CodeDocumentationAwareCommenter<*>>("commenter")
    assertEquals(
      listOf("//", "/*", "*/", "/**", "*", "*/"),
      listOf(
        commenter.lineCommentPrefix, commenter.blockCommentPrefix, commenter.blockCommentSuffix,
        commenter.documentationCommentPrefix, commenter.documentationCommentLinePrefix, commenter.documentationCommentSuffix,
      ),
    )
    val text = "/** a */ /*! b */ /* c */ /// d\n//! e\n// f\nint x;"
    val comments = allNodes(parse(text)).filter { it.type in listOf(CppTokenTypes.EOL_COMMENT, CppTokenTypes.BLOCK_COMMENT) }
    assertEquals(
      listOf("/** a */ true", "/*! b */ true", "/* c */ false", "/// d true", "//! e true", "// f false"),
      comments.map { "${it.text} ${commenter.isDocumentationComment(it)}" },
    )
    assertEquals(false, commenter.isDocumentationComment(null))
  }

  @Test
  fun `typing assists are listed and Enter inside a string literal splits it`() {
    val assists = registered<TypingAssistsBuilder>("typingAssists")
    assertEquals(17, assists.names.size)
    assertEquals("cpp:enter-in-string", assists.names.last())
    fun enter(text: String, offset: Int) = assists.typeEnter(text, offset.toLong(), AST(parse(text)))
    // Offset 12 lies between b and c, so the literal is closed, a newline is added and a quote is
    // reopened; three characters go in and the caret moves from 12 to 15.
    assertEquals("auto s = \"ab\"\n\"cd\";" to 15L, enter("auto s = \"abcd\";", 12))
    // The u8 prefix is not repeated on the new line.
    assertEquals("auto s = u8\"ab\"\n\"cd\";" to 17L, enter("auto s = u8\"abcd\";", 14))
    // At offset 9 the caret is before the opening quote, so only a newline goes in; in the raw
    // string below, the newline becomes part of the literal and no quotes are added.
    assertEquals("auto s = \n\"abcd\";" to 10L, enter("auto s = \"abcd\";", 9))
    assertEquals("auto s = R\"(ab\ncd)\";" to 15L, enter("auto s = R\"(abcd)\";", 14))
  }
}

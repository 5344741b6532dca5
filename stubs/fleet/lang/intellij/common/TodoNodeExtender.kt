// Working replacement for the bridge's TODO marker: splits a comment into its plain text and
// COMMENT_TODO pieces, each TODO or FIXME running to the end of its line.
package fleet.lang.intellij.common

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class TodoNodeExtender {
  /** The pieces of the comment, or none when it holds no TODO. */
  fun extend(comment: SyntaxNode, source: String): List<SyntaxNode> {
    val text = comment.text
    val matches = TODO_PATTERN.findAll(text).toList()
    if (matches.isEmpty()) return emptyList()
    val pieces = mutableListOf<SyntaxNode>()
    var offset = 0
    fun piece(type: Any, end: Int) {
      if (end > offset) pieces.add(SyntaxNode(type, comment.startOffset + offset, comment.startOffset + end, source))
      offset = end
    }
    for (match in matches) {
      piece(comment.type, match.range.first)
      piece(COMMENT_TODO, match.range.last + 1)
    }
    piece(comment.type, text.length)
    return pieces
  }

  companion object {
    val COMMENT_TODO = IElementType("COMMENT_TODO")
    private val TODO_PATTERN = Regex("\\b(TODO|FIXME)\\b[^\\n]*?(?=\\s*(\\*/|\\n|$))", RegexOption.IGNORE_CASE)
  }
}

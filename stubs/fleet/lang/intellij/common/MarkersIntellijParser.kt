// Working replacement for the bridge's marker parser: lexes the text, runs the parser over a
// PsiBuilder and builds the syntax tree from the markers it left, every token a leaf.
package fleet.lang.intellij.common

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class MarkersIntellijParser(
  private val parser: PsiParser,
  private val lexerFactory: () -> Lexer,
  private val rootCoversWholeText: Boolean,
  private val whitespaces: TokenSet,
  private val comments: TokenSet,
  private val lexerExtender: IntellijHighlightingLexerExtender,
) {
  fun parse(text: CharSequence): SyntaxNode = parse(text.toString())

  fun parse(text: String): SyntaxNode {
    val builder = PsiBuilder(lexerFactory(), text, whitespaces, comments)
    parser.parse(builder)
    val count = builder.lexemeCount
    // Outer markers first: by start, then the longer one, then the one made first.
    val markers = builder.doneMarkers.withIndex().sortedWith(
      compareBy({ it.value.startIndex }, { -it.value.endIndex }, { it.index })
    ).map { it.value }
    val root = markers.first()
    fun offset(index: Int) = (if (index < count) builder.getLexemeStart(index) else text.length).toLong()
    fun node(marker: PsiBuilder.Marker): Pair<SyntaxNode, Int> {
      val start = if (marker == root && rootCoversWholeText) 0 else marker.startIndex
      val end = if (marker == root && rootCoversWholeText) count else marker.endIndex
      val endOffset = if (end > start) builder.getLexemeEnd(end - 1).toLong() else offset(start)
      return SyntaxNode(marker.type, offset(start), endOffset, text) to end
    }

    val (rootNode, rootEnd) = node(root)
    val stack = ArrayDeque(listOf(rootNode to rootEnd))
    var next = 1
    val rootStart = if (rootCoversWholeText) 0 else root.startIndex
    for (index in rootStart..rootEnd) {
      while (stack.size > 1 && stack.last().second <= index) stack.removeLast()
      while (next < markers.size && markers[next].startIndex == index) {
        val (child, end) = node(markers[next++])
        stack.last().first.addChild(child)
        stack.addLast(child to end)
        while (stack.size > 1 && stack.last().second <= index) stack.removeLast()
      }
      if (index < rootEnd) {
        val leaf = SyntaxNode(builder.getLexemeType(index), builder.getLexemeStart(index).toLong(), builder.getLexemeEnd(index).toLong(), text)
        lexerExtender.extend(leaf, text)
        stack.last().first.addChild(leaf)
      }
    }
    return rootNode
  }
}

// Working replacement for the editor's syntax tree: a node of a given type over a range of the text,
// built by MarkersIntellijParser from the lexer's tokens and the parser's markers.
package fleet.com.jetbrains.lang.syntax

class SyntaxNode(val type: Any, val startOffset: Long, val endOffset: Long, private val source: String) {
  private var parent: SyntaxNode? = null
  private val children = mutableListOf<SyntaxNode>()

  val text: String get() = source.substring(startOffset.toInt(), endOffset.toInt())

  fun parent(): SyntaxNode? = parent
  fun firstChild(): SyntaxNode? = children.firstOrNull()
  fun lastChild(): SyntaxNode? = children.lastOrNull()
  fun childNodes(): List<SyntaxNode> = children
  fun root(): SyntaxNode = parent?.root() ?: this

  fun prevSibling(): SyntaxNode? = parent?.children?.let { it.getOrNull(it.indexOf(this) - 1) }
  fun nextSibling(): SyntaxNode? = parent?.children?.let { it.getOrNull(it.indexOf(this) + 1) }

  fun addChild(child: SyntaxNode) {
    child.parent = this
    children.add(child)
  }

  override fun toString(): String = "$type[$startOffset, $endOffset)"
}

fun SyntaxNode.children(): Sequence<SyntaxNode> = childNodes().asSequence()

fun SyntaxNode.findFirstChild(type: Any): SyntaxNode? = childNodes().firstOrNull { it.type == type }

fun SyntaxNode.findFirstChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = childNodes().firstOrNull(predicate)

fun SyntaxNode.findLastChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = childNodes().lastOrNull(predicate)

/** The siblings after this node (forward) or before it, nearest first; the node itself not included. */
fun SyntaxNode.siblings(forward: Boolean = true): Sequence<SyntaxNode> =
  generateSequence(if (forward) nextSibling() else prevSibling()) { if (forward) it.nextSibling() else it.prevSibling() }

fun SyntaxNode.ancestors(includeSelf: Boolean = false): Sequence<SyntaxNode> =
  generateSequence(if (includeSelf) this else parent()) { it.parent() }

/** The leaf that holds offset: the one starting at it when two leaves meet there. */
fun SyntaxNode.leafByOffset(offset: Long): SyntaxNode? {
  if (offset < startOffset || offset > endOffset) return null
  val child = childNodes().firstOrNull { offset >= it.startOffset && offset < it.endOffset }
    ?: childNodes().lastOrNull { offset == it.endOffset }
    ?: return if (childNodes().isEmpty()) this else null
  return child.leafByOffset(offset)
}

/** The leaf just before this node in text order. */
fun SyntaxNode.leafLeft(): SyntaxNode? {
  var node = this
  while (true) {
    val previous = node.prevSibling()
    if (previous != null) {
      var leaf: SyntaxNode = previous
      while (true) leaf = leaf.lastChild() ?: return leaf
    }
    node = node.parent() ?: return null
  }
}

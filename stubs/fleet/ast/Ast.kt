// Plain stand-in for the host's AST access and its node aspect ids.
package fleet.ast

import andel.text.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.AspectId

/** A parsed document. */
class AST(private val root: SyntaxNode) {
  fun root(): SyntaxNode = root
}

/** The AST of the document a typing assist works on. */
interface AstHolder {
  val ast: AST?
}

fun AstHolder.getActualAST(): AST? = ast

object CommentNodeAspect : AspectId<Any>("comment")

interface WhitespaceNodeAspect {
  object Id : AspectId<WhitespaceNodeAspect>("whitespace")
}

/** The aspects registered for each node type. */
class NodeAspectMap<T>(private val byNodeType: Map<Any, T>) {
  operator fun get(nodeType: Any): T? = byNodeType[nodeType]
}

val SyntaxNode.textRange: TextRange get() = TextRange(startOffset, endOffset)

@JvmName("textRangeOf")
fun SyntaxNode.getTextRange(): TextRange = textRange

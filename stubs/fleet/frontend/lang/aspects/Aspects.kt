// Plain stand-in for the host's aspect-aware tree navigation.
package fleet.frontend.lang.aspects

import fleet.ast.NodeAspectMap
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** The previous sibling whose node type has no whitespace aspect. */
fun <T> SyntaxNode.prevSiblingSkipWhitespaces(whitespaces: NodeAspectMap<T>): SyntaxNode? {
  var sibling = prevSibling()
  while (sibling != null && whitespaces[sibling.type] != null) sibling = sibling.prevSibling()
  return sibling
}

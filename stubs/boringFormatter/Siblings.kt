// Working replacement for the formatter's sibling helpers: the search starts at the node itself.
package boringFormatter

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.siblings

fun SyntaxNode.firstRightSibling(predicate: (SyntaxNode) -> Boolean): SyntaxNode? =
  (sequenceOf(this) + siblings(forward = true)).firstOrNull(predicate)

fun SyntaxNode.firstLeftSibling(predicate: (SyntaxNode) -> Boolean): SyntaxNode? =
  (sequenceOf(this) + siblings(forward = false)).firstOrNull(predicate)

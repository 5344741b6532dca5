// Working replacement for the formatter's line-break helper.
package boringFormatter.breaker

import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun SyntaxNode.containsNewLine(): Boolean = text.contains('\n')

// Plain stand-in for the host's commenter contract.
package fleet.frontend.lang.commenter

import fleet.com.jetbrains.lang.syntax.SyntaxNode

interface CodeDocumentationAwareCommenter<T> {
  val documentationCommentTokenType: T?
  val lineCommentTokenType: T
  val blockCommentTokenType: T
  val documentationCommentPrefix: String
  val documentationCommentLinePrefix: String
  val documentationCommentSuffix: String
  val lineCommentPrefix: String
  val blockCommentPrefix: String
  val blockCommentSuffix: String
  val commentedBlockCommentPrefix: String?
  val commentedBlockCommentSuffix: String?

  fun isDocumentationComment(element: SyntaxNode?): Boolean
}

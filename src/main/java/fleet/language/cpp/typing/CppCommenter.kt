/*
 * Tells the editor's comment support which C++ lexer tokens and delimiters mark line, block and
 * documentation comments. The delimiter getters return the companion constants.
 * isDocumentationComment classifies an already-lexed comment node by its opening text. No separate
 * documentation token type exists, so doc comments are told apart only by prefix on ordinary block
 * and end-of-line comment tokens.
 */
package fleet.language.cpp.typing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.commenter.CodeDocumentationAwareCommenter

class CppCommenter : CodeDocumentationAwareCommenter<CppElementType> {

    /**
     * Null because doc comments share the BLOCK_COMMENT and EOL_COMMENT token types and are
     * recognized by prefix in isDocumentationComment instead.
     */
    override val documentationCommentTokenType: CppElementType? = null

    override val lineCommentTokenType: CppElementType = CppTokenTypes.EOL_COMMENT

    override val blockCommentTokenType: CppElementType = CppTokenTypes.BLOCK_COMMENT

    override val documentationCommentPrefix: String
        get() = DOCUMENTATION_COMMENT_PREFIX

    override val documentationCommentLinePrefix: String
        get() = DOCUMENTATION_COMMENT_LINE_PREFIX

    override val documentationCommentSuffix: String
        get() = DOCUMENTATION_COMMENT_SUFFIX

    override val lineCommentPrefix: String
        get() = EOL_COMMENT_PREFIX

    override val blockCommentPrefix: String
        get() = BLOCK_COMMENT_PREFIX

    override val blockCommentSuffix: String
        get() = BLOCK_COMMENT_SUFFIX

    override val commentedBlockCommentPrefix: String? = null

    override val commentedBlockCommentSuffix: String? = null

    override fun isDocumentationComment(element: SyntaxNode?): Boolean {
        return when (element?.type) {
            CppTokenTypes.BLOCK_COMMENT -> {
                element.text.startsWith(DOCUMENTATION_COMMENT_PREFIX) || element.text.startsWith(DOCUMENTATION_COMMENT_PREFIX2)
            }
            CppTokenTypes.EOL_COMMENT -> {
                element.text.startsWith(EOL_DOCUMENTATION_COMMENT_PREFIX) || element.text.startsWith(EOL_DOCUMENTATION_COMMENT_PREFIX2)
            }
            else -> false
        }
    }

    companion object {
        const val BLOCK_COMMENT_PREFIX = "/*"
        const val BLOCK_COMMENT_SUFFIX = "*/"
        const val EOL_COMMENT_PREFIX = "//"

        const val DOCUMENTATION_COMMENT_PREFIX = "/**"
        const val DOCUMENTATION_COMMENT_PREFIX2 = "/*!"
        const val DOCUMENTATION_COMMENT_SUFFIX = "*/"
        const val EOL_DOCUMENTATION_COMMENT_PREFIX = "///"
        const val EOL_DOCUMENTATION_COMMENT_PREFIX2 = "//!"
        const val DOCUMENTATION_COMMENT_LINE_PREFIX = "*"
    }
}

/*
 * Builds the outline label for a variable declaration element as a type followed by the declared
 * text. The type comes from the parent node. The name is the element's own text, cut before any
 * initializer. The icon is always the variable icon.
 */
package fleet.language.cpp.aspects

import com.cpp.lexer.CppTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes

object CppVariablePresentation : PresentableNodeAspect {
    override fun id(node: SyntaxNode): SyntaxNode? = node.findFirstChild(CppNodes.IDENTIFIER)

    override fun presentation(node: SyntaxNode): String? {
        // A node with no parent cannot supply a type, so the whole label falls back to "???".
        val parentNode = node.parent() ?: return "???"
        // Under a class, struct or enum declaration, that declaration's name serves as the type,
        // so `struct P {} p;` gives "P p". Otherwise the parent's TYPE text plus a space is used,
        // or "???" with no space.
        val var_type = when (parentNode.type) {
            CppNodes.CLASS_DECLARATION, CppNodes.STRUCT_DECLARATION, CppNodes.ENUM_DECLARATION ->
                "${parentNode.findFirstChild(CppNodes.IDENTIFIER)?.text ?: "???"} "

            else -> "${parentNode.findFirstChild(CppNodes.TYPE)?.text?.let { "$it " } ?: "???"}"
        }

        // The text is cut at the first `=` or brace-list child. For "x = 5" the `=` is at relative
        // offset 2, so the name is "x ", trailing space included.
        val var_name = node.text.subSequence(
            0, node.findFirstChild { it.type == CppTokenTypes.EQ || it.type == CppNodes.BLOCK_LIST }
                ?.startOffset?.minus(node.startOffset)?.toInt() ?: node.text.length
        )
        return "$var_type$var_name"
    }

    override fun icon(node: SyntaxNode): ThemeKey<String> = IconKeys.Nodes.variable
}

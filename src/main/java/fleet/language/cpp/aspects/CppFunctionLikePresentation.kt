/*
 * Builds outline text for function-like declarations as return type, qualified name, template part
 * and parameter list. Subclasses differ only in the icon they pass in.
 */
package fleet.language.cpp.aspects

import com.cpp.lexer.CppTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.siblings
import fleet.compose.theme.ThemeKey
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes
import fleet.language.cpp.parsing.isFirstChild

internal abstract class CppFunctionLikePresentation(
    private val icon: ThemeKey<String>,
) : PresentableNodeAspect {
    override fun id(node: SyntaxNode): SyntaxNode? =
        node.findFirstChild(CppNodes.QUALIFIED_ID)?.findFirstChild(CppNodes.IDENTIFIER)

    override fun presentation(node: SyntaxNode): String? {
        val returnType = node.findFirstChild(CppNodes.TYPE)?.let {
            // A type counts as bare `auto` only if it is the node's first child and consists of
            // the single `auto` keyword.
            val isAuto = it.isFirstChild()
                && it.children().count() == 1
                && it.firstChild()!!.type == CppTokenTypes.AUTO_KEYWORD
            // for `auto`, show the trailing return type if there is one
            val typeToDisplay = when {
                !isAuto -> null
                else -> it.siblings(forward = true).firstOrNull { s -> s.type == CppNodes.TYPE }
            } ?: it

            typeToDisplay.text + " "
        } ?: "???"
        val params = node.findFirstChild(CppNodes.PARENTHESIS_LIST)?.text?.toString() ?: ""
        // Without a qualified name the whole presentation is `???`, whatever the return type.
        return returnType + (node.findFirstChild(CppNodes.QUALIFIED_ID)?.text ?: return "???") + getTemplate(node) + params
    }

    override fun icon(node: SyntaxNode): ThemeKey<String> = icon
}

/*
 * Builds the outline label and icon for a C++ operator declaration. The operator keyword child is
 * the node's id, and the token after it supplies the operator symbol. The return type and
 * parameter list are read from the node's own children. The icon depends on whether the
 * declaration sits inside a class, struct or union.
 */
package fleet.language.cpp.aspects

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes
import fleet.language.cpp.parsing.CppTokenTypesExt
import fleet.language.cpp.parsing.nextNonWsSiblingCpp

object CppOperatorPresentation : PresentableNodeAspect {
    override fun id(node: SyntaxNode): SyntaxNode? = node.findFirstChild(CppTokenTypesExt.OPERATOR_KEYWORD)

    /**
     * For `int operator+(int a)` this gives "int operator+(int a)". A missing type or parameter
     * list becomes an empty string. With no operator keyword, or no token after it, the result is
     * "???".
     */
    override fun presentation(node: SyntaxNode): String? = id(node)?.nextNonWsSiblingCpp()?.text?.let { function ->
        val returnType = node.findFirstChild(CppNodes.TYPE)?.text?.let { "$it " } ?: ""
        val params = node.findFirstChild(CppNodes.PARENTHESIS_LIST)?.text ?: ""
        "${returnType}operator$function$params"
    } ?: "???"

    /**
     * Any class, struct or union declaration among ancestors(true) selects the method icon;
     * otherwise the function icon is used.
     */
    override fun icon(node: SyntaxNode): ThemeKey<String> = if (node.ancestors(true).any {
            it.type in setOf(
                CppNodes.CLASS_DECLARATION, CppNodes.STRUCT_DECLARATION, CppNodes.UNION_DECLARATION
            )
        }) IconKeys.Nodes.method else IconKeys.Nodes.function
}

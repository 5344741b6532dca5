/*
 * Presents namespace declarations in outlines with the module icon and reports that they may
 * contain presentable children.
 */
package fleet.language.cpp.aspects

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes

object CppNamespacePresentation : PresentableNodeAspect {
    override fun id(node: SyntaxNode): SyntaxNode? = node.findFirstChild(CppNodes.QUALIFIED_ID)

    override fun icon(node: SyntaxNode): ThemeKey<String> = IconKeys.moduleActive

    /**
     * The qualified id is appended after a space, as in `namespace a::b`. A node without one shows
     * just `namespace`.
     */
    override fun presentation(node: SyntaxNode): String? = "namespace${id(node)?.let { " " + it.text } ?: ""}"

    override fun canContainsPresentableChildren(node: SyntaxNode): Boolean = true
}

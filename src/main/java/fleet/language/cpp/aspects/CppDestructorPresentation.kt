/*
 * Presents a destructor as a tilde, its idString result and a fixed "()", with the method icon.
 */
package fleet.language.cpp.aspects

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes

object CppDestructorPresentation : PresentableNodeAspect {
  override fun id(node: SyntaxNode): SyntaxNode? {
    return node.findFirstChild(CppNodes.IDENTIFIER)
  }

  override fun presentation(node: SyntaxNode): String? {
    // The node's parameters are never read, so if idString yields Foo, the result is always
    // "~Foo()".
    return "~" + idString(this, node) + "()"
  }

  override fun icon(node: SyntaxNode): ThemeKey<String> = IconKeys.Nodes.method
}

/*
 * Presents a constructor as its idString result followed by the raw text of its first
 * PARENTHESIS_LIST child, with the class initializer icon.
 */
package fleet.language.cpp.aspects

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes

object CppConstructorPresentation : PresentableNodeAspect {
  override fun id(node: SyntaxNode): SyntaxNode? {
    return node.findFirstChild(CppNodes.IDENTIFIER)
  }

  override fun presentation(node: SyntaxNode): String? {
    // When there is no parenthesis list, an empty string is appended. The parameters are then left
    // out rather than shown as "()".
    val params = node.findFirstChild(CppNodes.PARENTHESIS_LIST)?.let { it.text.toString() } ?: ""
    return idString(this, node) + params
  }

  override fun icon(node: SyntaxNode): ThemeKey<String> = IconKeys.Nodes.classInitializer
}

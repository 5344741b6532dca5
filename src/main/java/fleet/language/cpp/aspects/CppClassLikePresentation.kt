/*
 * Base for class-like outline entries: the first IDENTIFIER child names the node, and the shown
 * text joins an optional prefix, the idString result and, unless disabled, the template text.
 * Subclasses choose only the icon, the prefix and the template flag.
 */
package fleet.language.cpp.aspects

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.compose.theme.ThemeKey
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes

abstract class CppClassLikePresentation(private val icon: ThemeKey<String>,
                                        private val prefix: String? = null,
                                        private val showTemplate: Boolean = true) : PresentableNodeAspect {

  override fun id(node: SyntaxNode): SyntaxNode? = node.findFirstChild(CppNodes.IDENTIFIER)

  override fun presentation(node: SyntaxNode): String? {
    // A null prefix adds nothing, not even a space; with prefix "class" and idString result Foo,
    // the text starts "class Foo".
    val optPrefix = if (prefix != null) "$prefix " else ""
    val optTemplate = if (showTemplate) getTemplate(node) else ""

    return optPrefix + idString(this, node) + optTemplate
  }

  override fun icon(node: SyntaxNode): ThemeKey<String> = icon

  /**
   * Returns true for every node, so entries for class-like nodes may hold presentable children.
   */
  override fun canContainsPresentableChildren(node: SyntaxNode): Boolean = true
}

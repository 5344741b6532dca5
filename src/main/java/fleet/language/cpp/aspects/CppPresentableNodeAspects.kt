/*
 * Maps each C++ declaration element type to the object that presents it in an outline. It also
 * holds shared helpers that those objects use for labels. One helper turns an aspect's id node
 * into text. Others find a template declaration directly before a node and render its parameters
 * as "<T, Args...>".
 */
package fleet.language.cpp.aspects

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.frontend.lang.PresentableNodeAspect
import fleet.language.cpp.parsing.CppNodes

/**
 * Lookup table keyed by parser element type. A type that is not listed here gets no presentation
 * from this map.
 */
val cppPresentableNodeMap: Map<CppElementType, PresentableNodeAspect> = mapOf(
    CppNodes.CLASS_DECLARATION to CppClassPresentation,
    CppNodes.STRUCT_DECLARATION to CppStructPresentation,
    CppNodes.UNION_DECLARATION to CppUnionPresentation,
    CppNodes.ENUM_DECLARATION to CppEnumPresentation,
    CppNodes.FUNCTION_DECLARATION to CppFunctionPresentation,
    CppNodes.METHOD_DECLARATION to CppMethodPresentation,
    CppNodes.OPERATOR_DECLARATION to CppOperatorPresentation,
    CppNodes.CONSTRUCTOR_DECLARATION to CppConstructorPresentation,
    CppNodes.DESTRUCTOR_DECLARATION to CppDestructorPresentation,
    CppNodes.VARIABLE_DECLARATION_ELEMENT to CppVariablePresentation,
    CppNodes.NAMESPACE_DECLARATION to CppNamespacePresentation,
)

/**
 * Shared fallback text used whenever an expected child node is absent.
 */
private const val noElementPlaceholder = "???"

// Walks back over whitespace siblings to a directly preceding template declaration.
private fun findTemplateDeclaration(node: SyntaxNode): SyntaxNode? {
    var candidate = node

    // Skips whitespace siblings, so a template header on the previous line still counts as
    // directly preceding. The `!!` is reached only after the condition has just found a previous
    // sibling.
    while ((candidate.prevSibling()?.type as? IElementType) in CppTokenTypes.WHITESPACES)
        candidate = candidate.prevSibling()!!
    // Only a template declaration is returned; any other previous sibling, or none, leads to null.
    when (candidate.prevSibling()?.type) {
        CppNodes.TEMPLATE_DECLARATION -> return candidate.prevSibling()
    }

    return null
}

/**
 * Returns the text of the id node chosen by the given aspect, or "???" when that aspect finds
 * none.
 */
internal fun idString(aspect: PresentableNodeAspect, node: SyntaxNode): String =
    aspect.id(node)?.text ?: noElementPlaceholder

/**
 * Returns an empty string for non-template declarations, so callers can always concatenate the
 * result.
 */
internal fun getTemplate(node: SyntaxNode): String =
    findTemplateDeclaration(node)?.let { templatePresentation(it) } ?: ""

private fun templatePresentation(node: SyntaxNode): String {
    val params = node.children().filter { it.type == CppNodes.TEMPLATE_PARAM }
    // A template declaration with no TEMPLATE_PARAM children yields an empty string rather than
    // "<>".
    return if (params.none()) {
        ""
    } else {
        // Parameters T and a pack Args render as "<T, Args...>".
        params.map { templateParamPresentation(it) }.joinToString(separator = ", ", prefix = "<", postfix = ">")
    }
}

/**
 * Renders a parameter's identifier, adding "..." when an ellipsis child marks a pack. A parameter
 * with no identifier renders as "???".
 */
internal fun templateParamPresentation(node: SyntaxNode): String {
    val id = node.findFirstChild(CppNodes.IDENTIFIER)?.text ?: noElementPlaceholder
    val pack = if (node.findFirstChild(CppTokenTypes.ELLIPSIS) != null) "..." else ""
    return "$id$pack"
}

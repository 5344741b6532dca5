/*
 * Translates semantic token kinds reported by a backend into C++ editor attributes. The backend
 * key picks the attribute, and for functions, methods, classes and variables the modifier list
 * refines the choice. The key "unknown" and any unlisted key both yield null.
 */
package fleet.language.cpp

import noria.model.components.editor.SemanticHighlightingMapper
import noria.model.components.editor.TextAttributesKey

internal class CppHighlightingMapper : SemanticHighlightingMapper {
  /**
   * Modifiers are checked with contains, so their order and duplicates do not matter. For example,
   * key "method" with modifiers [static, declaration] gives functionDeclaration.
   */
  override fun mapTextAttributeKey(backendKey: String, text: String, modifiers: List<String>): TextAttributesKey? {
    // For "variable", constant is checked first: [constant, mutable] gives variable, and only
    // mutable without constant gives mutableVariable.
    return when(backendKey) {
      //       modifier = declaration
      "function", "method" -> if(modifiers.contains("declaration")) CppEditorScheme.functionDeclaration
                    else CppEditorScheme.functionCall
      //  modifier = constructorOrDestructor
      "class" -> if(modifiers.contains("constructorOrDestructor")) CppEditorScheme.functionDeclaration
                 else CppEditorScheme.`class`
      "enum" -> CppEditorScheme.`class`

      "enumMember" -> CppEditorScheme.staticField

      "variable" -> if(modifiers.contains("constant")) CppEditorScheme.variable
      else if (modifiers.contains("mutable")) CppEditorScheme.mutableVariable
      else
        CppEditorScheme.variable

      "property" -> CppEditorScheme.field

      "operator" -> CppEditorScheme.punctuationOperator
      "unknown" -> null

      "macro" -> CppEditorScheme.metadata
      "parameter" -> CppEditorScheme.parameter

      "namespace" -> CppEditorScheme.`class`

      "interface" -> CppEditorScheme.`class`
      "type" -> CppEditorScheme.typeName

      "comment" -> CppEditorScheme.comment
      "concept" -> CppEditorScheme.typeParameter
      "typeParameter" -> CppEditorScheme.typeParameter
      else -> {
        // Any key missing from the list above, such as a kind newly added by the backend, maps to
        // null here.
        null
      }
    }
  }
}

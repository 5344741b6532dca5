/*
 * Defines the C++ text-attribute keys that the base scheme lacks, mostly by copying a shared base
 * key and changing only how it reacts to hover. Preprocessor reuses metadata unchanged, and
 * attribute is created as a new key.
 */
package fleet.language.cpp

import noria.model.components.editor.EditorSchemeGenerator
import noria.model.components.editor.HoverableKind
import noria.model.components.editor.TextAttributesKey

/**
 * The scheme is named after cppLanguageId, which ties these keys to C++ documents.
 */
internal object CppEditorScheme : EditorSchemeGenerator(cppLanguageId.name) {

  val attribute: TextAttributesKey = TextAttributesKey("attribute.cpp", 20)

  val operator: TextAttributesKey = punctuationOperator.copy(hoverableKind = HoverableKind.HyperLink)

  val preprocessor: TextAttributesKey = metadata

  val includeContent: TextAttributesKey = string.copy(hoverableKind = HoverableKind.HyperLink)

  val headerPath: TextAttributesKey = string.copy(hoverableKind = HoverableKind.HyperLink)

  val namespace: TextAttributesKey = `class`.copy(hoverableKind = HoverableKind.HyperLink)

  /**
   * cppNodeHighlighter gives this key to simple type-specifier tokens, which keep the type-name
   * look but do not react to hover.
   */
  val builtInType: TextAttributesKey = typeName.copy(hoverableKind = HoverableKind.NotHoverable)
}

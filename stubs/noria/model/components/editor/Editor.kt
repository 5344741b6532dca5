// Plain stand-in for the host's editor scheme: text attribute keys by name, the semantic
// highlighting mapper contract, markup data and brace closing suggestions.
package noria.model.components.editor

enum class HoverableKind {
  Default,
  HyperLink,
  NotHoverable
}

data class TextAttributesKey(val name: String, val priority: Int = 0, val hoverableKind: HoverableKind = HoverableKind.Default)

/** The common keys of a language's scheme. */
open class EditorSchemeGenerator(val languageName: String) {
  val keyword = TextAttributesKey("keyword")
  val `this` = TextAttributesKey("this")
  val string = TextAttributesKey("string")
  val stringEscape = TextAttributesKey("string.escape")
  val number = TextAttributesKey("number")
  val comment = TextAttributesKey("comment")
  val commentTodo = TextAttributesKey("comment.todo")
  val metadata = TextAttributesKey("metadata")
  val punctuationOperator = TextAttributesKey("punctuation.operator")
  val typeName = TextAttributesKey("type")
  val typeParameter = TextAttributesKey("type.parameter")
  val `class` = TextAttributesKey("class")
  val struct = TextAttributesKey("struct")
  val enum = TextAttributesKey("enum")
  val functionDeclaration = TextAttributesKey("function.declaration")
  val functionCall = TextAttributesKey("function.call")
  val parameter = TextAttributesKey("parameter")
  val variable = TextAttributesKey("variable")
  val mutableVariable = TextAttributesKey("variable.mutable")
  val field = TextAttributesKey("field")
  val staticField = TextAttributesKey("field.static")
}

class EditorScheme {
  val alwaysVisibleLink = TextAttributesKey("link.always.visible")
}

fun getEditorScheme(): EditorScheme = EditorScheme()

interface MarkupData {
  fun attributesKey(): TextAttributesKey
}

interface SemanticHighlightingMapper {
  fun mapTextAttributeKey(backendKey: String, text: String, modifiers: List<String>): TextAttributesKey?
}

sealed interface SuggestClosing {
  object None : SuggestClosing {
    override fun toString() = "None"
  }

  data class Visible(val symbol: String, val pairedSymbol: String) : SuggestClosing
}

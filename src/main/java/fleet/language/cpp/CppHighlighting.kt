package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes

import fleet.com.intellij.psi.StringEscapesTokenTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.lang.intellij.common.IntellijHighlightingLexerExtender
import fleet.lang.intellij.common.TodoNodeExtender
import fleet.language.cpp.parsing.CppNodes
import fleet.language.cpp.parsing.CppTokenTypesExt

import noria.model.components.editor.TextAttributesKey

internal val cppHighlightingLexerExtender = IntellijHighlightingLexerExtender(
  listOf(CppTokenTypes.BLOCK_COMMENT to TodoNodeExtender(),
         CppTokenTypes.EOL_COMMENT to TodoNodeExtender(),
         CppTokenTypes.DOXYGEN_EOL_COMMENT to TodoNodeExtender(),
         CppTokenTypes.DOXYGEN_BLOCK_COMMENT to TodoNodeExtender()
  )
)


/**
 * The safe cast keeps node types that are not IElementType from throwing. when takes the first
 * matching branch, so the order of the branches below decides overlaps.
 */
internal fun cppNodeHighlighter(node: SyntaxNode): TextAttributesKey? =
  when (node.type as? IElementType) {

    CppTokenTypes.IDENTIFIER -> {
      // An identifier token has no role of its own. The wrapping parent tells usages apart, and a
      // missing or unlisted parent gives no highlight.
      val parent = node.parent()
      when (parent?.type) {
        CppNodes.TYPE -> CppEditorScheme.typeName
        CppNodes.METHOD_USAGE -> CppEditorScheme.functionCall
        CppNodes.FIELD_USAGE -> CppEditorScheme.field
        CppNodes.FUNCTION_USAGE -> CppEditorScheme.functionCall
        // Declared names sit under an IDENTIFIER node. The !! cannot fail here because the
        // parent's type just matched.
        CppNodes.IDENTIFIER -> {
          // a qualified name is wrapped once more; the declaration sits above it
          val declaration = parent!!.parent().let { if (it?.type == CppNodes.QUALIFIED_ID) it.parent() else it }
          // Declarations not listed here, such as plain variables, fall back to the variable
          // colour.
          when (declaration?.type) {
            CppNodes.CLASS_DECLARATION -> CppEditorScheme.`class`
            CppNodes.ENUM_DECLARATION -> CppEditorScheme.enum
            CppNodes.STRUCT_DECLARATION -> CppEditorScheme.struct
            CppNodes.UNION_DECLARATION -> CppEditorScheme.`class`
            CppNodes.NAMESPACE_DECLARATION -> CppEditorScheme.namespace
            CppNodes.METHOD_DECLARATION -> CppEditorScheme.functionDeclaration
            CppNodes.FUNCTION_DECLARATION -> CppEditorScheme.functionDeclaration
            CppNodes.CONSTRUCTOR_DECLARATION -> CppEditorScheme.typeName
            CppNodes.DESTRUCTOR_DECLARATION -> CppEditorScheme.typeName
            CppNodes.PARAMETER_DECLARATION -> CppEditorScheme.parameter
            CppNodes.ENUM_CASE -> CppEditorScheme.field
            // Example: if the template parameter's first child is a TYPE node, the name is
            // coloured as a variable. Any other first child gives typeParameter.
            CppNodes.TEMPLATE_PARAM -> {
              if (declaration.firstChild()?.type == CppNodes.TYPE)
                CppEditorScheme.variable
              else
                CppEditorScheme.typeParameter
            }
            else -> CppEditorScheme.variable
          }
        }
        else -> null
      }
    }

    // Placed before the keyword sets, so this keeps its own colour even if a set also contains it.
    CppTokenTypesExt.THIS_KEYWORD -> CppEditorScheme.`this`

    in CppTokenTypesExt.NON_TYPE_KEYWORDS -> CppEditorScheme.keyword
    in CppTokenTypesExt.EXTENDED_KEYWORDS -> CppEditorScheme.keyword
    in CppTokenTypes.SIMPLE_TYPE_SPECIFIERS -> CppEditorScheme.builtInType
    in CppTokenTypes.STRING_LITERALS -> CppEditorScheme.string
    in CppTokenTypes.NUMERIC_LITERALS -> CppEditorScheme.number
    in CppTokenTypes.COMMENTS -> CppEditorScheme.comment
    in CppTokenTypes.OPERATORS -> CppEditorScheme.operator
    in CppTokenTypes.DIRECTIVES -> CppEditorScheme.preprocessor

    CppTokenTypes.RAW_STRING_PREFIX_TYPE -> CppEditorScheme.keyword
    CppTokenTypes.INCLUDE_DIRECTIVE_CONTENT -> CppEditorScheme.includeContent
    CppTokenTypes.HEADER_PATH_LITERAL -> CppEditorScheme.headerPath
    StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN -> CppEditorScheme.stringEscape

    TodoNodeExtender.COMMENT_TODO -> CppEditorScheme.commentTodo
    else -> null
  }

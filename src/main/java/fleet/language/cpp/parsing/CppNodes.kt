/*
 * Holds the element types that label nodes of the C++ parse tree as one set of constants, each
 * built from a debug name string. Compound control-flow constructs and their else and catch
 * branches are CppKopsElement instances. The two statement kinds are CppStatementNode. The file
 * root reuses an existing type, and every other node kind is a plain CppElementType. Because the
 * object is a Kotlin singleton, each constant is created once and shared by every caller.
 */
package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.psi.CppElementsTypes

import fleet.com.intellij.psi.tree.IFileElementType

object CppNodes {
    /**
     * FILE creates no new type; it aliases the root file type from CppElementsTypes, so both names
     * refer to the same object.
     */
    val FILE: IFileElementType = CppElementsTypes.FILE

    /**
     * The debug name here is IF_ELSE, not IF_STATEMENT, so anything that prints or matches node
     * names sees IF_ELSE.
     */
    val IF_STATEMENT = CppKopsElement("IF_ELSE")
    val WHILE_LOOP = CppKopsElement("WHILE_LOOP")
    val DO_WHILE_LOOP = CppKopsElement("DO_WHILE_LOOP")
    val FOR_LOOP = CppKopsElement("FOR_LOOP")
    val SWITCH = CppKopsElement("SWITCH")
    val TRY_CATCH = CppKopsElement("TRY_CATCH")

    /**
     * The branch types use the same CppKopsElement class as the constructs they belong to, whereas
     * SWITCH_CASE below is a plain CppElementType.
     */
    val ELSE_IF_BRANCH = CppKopsElement("ELSE_IF_BRANCH")
    val ELSE_BRANCH = CppKopsElement("ELSE_BRANCH")
    val CATCH_BRANCH = CppKopsElement("CATCH_BRANCH")

    val SWITCH_CASE = CppElementType("SWITCH_CASE")
    val SWITCH_CASE_STATEMENTS_BLOCK = CppElementType("SWITCH_CASE_STATEMENTS_BLOCK")

    val GOTO_LABEL = CppElementType("GOTO_LABEL")

    val ENUM_DECLARATION = CppElementType("ENUM_DECLARATION")
    val STRUCT_DECLARATION = CppElementType("STRUCT_DECLARATION")
    val CLASS_DECLARATION = CppElementType("CLASS_DECLARATION")
    val UNION_DECLARATION = CppElementType("UNION_DECLARATION")
    val FUNCTION_DECLARATION = CppElementType("FUNCTION_DECLARATION")
    val ENUM_CASE = CppElementType("ENUM_CASE")
    val CONSTRUCTOR_DECLARATION = CppElementType("CONSTRUCTOR_DECLARATION")
    val DESTRUCTOR_DECLARATION = CppElementType("DESTRUCTOR_DECLARATION")
    val OPERATOR_DECLARATION = CppElementType("OPERATOR_DECLARATION")
    val FIELD_DECLARATION = CppElementType("FIELD_DECLARATION")
    val STATIC_FIELD_DECLARATION = CppElementType("STATIC_FIELD_DECLARATION")
    val METHOD_DECLARATION = CppElementType("METHOD_DECLARATION")
    val STATIC_METHOD_DECLARATION = CppElementType("STATIC_METHOD_DECLARATION")
    val TEMPLATE_DECLARATION = CppElementType("TEMPLATE_DECLARATION")
    val TEMPLATE_PARAM = CppElementType("TEMPLATE_PARAM")
    val NAMESPACE_DECLARATION = CppElementType("NAMESPACE_DECLARATION")
    val USING_DECLARATION = CppElementType("USING_DECLARATION")
    val CONCEPT_DECLARATION = CppElementType("CONCEPT_DECLARATION")
    val METHOD_USAGE = CppElementType("METHOD_USAGE")
    val FUNCTION_USAGE = CppElementType("FUNCTION_USAGE")
    val FIELD_USAGE = CppElementType("FIELD_USAGE")

    val IDENTIFIER = CppElementType("IDENTIFIER")
    val QUALIFIED_ID = CppElementType("QUALIFIED_ID")
    val POST_TYPE_BINDING = CppElementType("POST_TYPE_BINDING")
    val TYPE = CppElementType("TYPE")
    val PARTIAL_TYPE = CppElementType("PARTIAL_TYPE")
    val ARRAY_TYPE_SPECIFIER = CppElementType("ARRAY_TYPE_SPECIFIER") // []
    val PARAMETER_DECLARATION = CppElementType("PARAMETER_DECLARATION")
    val VARIABLE_DECLARATION_LIST = CppElementType("VARIABLE_DECLARATION_LIST")
    val VARIABLE_DECLARATION_ELEMENT = CppElementType("VARIABLE_DECLARATION_ELEMENT")

    val ATTRIBUTE = CppElementType("ATTRIBUTE")

    // Statements
    val LINE_STATEMENT = CppStatementNode("LINE_STATEMENT")
    /**
     * Both statement kinds are built from the open CppStatementNode class, so one type check on
     * that class covers either of them.
     */
    val KOPS_LIKE_STATEMENT = CppStatementNode("KOPS_LIKE_STATEMENT")

    val BLOCK_LIST = CppElementType("BLOCK_LIST")
    val PARENTHESIS_LIST = CppElementType("PARENTHESIS_LIST")
    val BRACKET_LIST = CppElementType("BRACKET_LIST")
    val CALL_ARGS_LIST = CppElementType("CALL_ARGS_LIST")

    val PP_DIRECTIVE = CppElementType("PP_DIRECTIVE")
    val PP_INCLUDE_DIRECTIVE = CppElementType("PP_INCLUDE_DIRECTIVE")
    val PP_INCLUDES_LIST = CppElementType("PP_INCLUDES_LIST")

    val TEMPLATE_ARGS = CppElementType("TEMPLATE_ARGS")

    val LAMBDA_EXPRESSION = CppElementType("LAMBDA_EXPRESSION")

    val ACCESS_SPECIFIER = CppElementType("ACCESS_SPECIFIER")

    val TYPEDEF_DECLARATION = CppElementType("TYPEDEF_DECLARATION")
    val STRUCTURED_BINDING_DECLARATION = CppElementType("STRUCTURED_BINDING_DECLARATION")
    val CLASS_INITIALIZER_LIST = CppElementType("CLASS_INITIALIZER_LIST")
}

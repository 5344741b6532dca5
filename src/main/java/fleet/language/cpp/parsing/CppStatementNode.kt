/*
 * An open subclass that adds nothing to CppElementType except its own class, which the statement
 * node types use.
 */
package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType

open class CppStatementNode(debugName: String): CppElementType(debugName)

/*
 * Declares CppKopsElement, a CppStatementNode that passes its debug name on unchanged.
 */
package fleet.language.cpp.parsing

class CppKopsElement(debugName: String) : CppStatementNode(debugName)

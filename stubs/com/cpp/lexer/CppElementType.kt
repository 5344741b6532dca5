// Working replacement for the C/C++ element types: tokens and tree nodes of the C/C++ language.
package com.cpp.lexer

import fleet.com.intellij.psi.tree.IElementType

open class CppElementType(val name: String) : IElementType(name)

class CppKeywordElementType(name: String) : CppElementType(name)

/** Named by its symbol, such as "{". */
class CppPunctuatorElementType(symbol: String) : CppElementType(symbol)

class CppPreprocessorDirectiveElementType(name: String) : CppElementType(name)

/*
 * Abstract base for keyword element types that also carry a text form, repr.
 */
package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType

abstract class CppRemappableKeywordType(name: String, val repr: String): CppElementType(name)

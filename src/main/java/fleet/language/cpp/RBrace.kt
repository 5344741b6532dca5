/*
 * Declares RBRACE as a CppBrace paired with LBRACE, with matchReversed true.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes

object RBrace : CppBrace(CppTokenTypes.RBRACE, CppTokenTypes.LBRACE, matchReversed = true)

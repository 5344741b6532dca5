/*
 * Declares RBRACKET as a CppBrace paired with LBRACKET, with matchReversed true.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes

object RBracket : CppBrace(CppTokenTypes.RBRACKET, CppTokenTypes.LBRACKET, matchReversed = true)

/*
 * Declares RPAR as a CppBrace paired with LPAR, with matchReversed true.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes

object RParen : CppBrace(CppTokenTypes.RPAR, CppTokenTypes.LPAR, matchReversed = true)

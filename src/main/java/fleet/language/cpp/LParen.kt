/*
 * Declares the opening parenthesis as a CppBrace paired with RPAR, with matchReversed false.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes

object LParen : CppBrace(CppTokenTypes.LPAR, CppTokenTypes.RPAR, matchReversed = false)

/*
 * Internal CppBrace pairing the GT token with LT, with matchReversed true.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes

internal object RAngle : CppBrace(CppTokenTypes.GT, CppTokenTypes.LT, matchReversed = true)

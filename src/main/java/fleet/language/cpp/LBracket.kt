/*
 * Pairs [ with ] for C++, without reindenting.
 */
package fleet.language.cpp

import com.cpp.lexer.CppTokenTypes

internal object LBracket : CppBrace(
  nodeType = CppTokenTypes.LBRACKET,
  pairedNodeType = CppTokenTypes.RBRACKET,
  needsReindent = false,
)

// Working replacement for the C/C++ parser definition: which tokens are whitespace and comments.
package com.cpp

import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.tree.TokenSet

class CppParserDefinition {
  val whitespaceTokens: TokenSet = CppTokenTypes.WHITESPACES
  val commentTokens: TokenSet = CppTokenTypes.COMMENTS
}

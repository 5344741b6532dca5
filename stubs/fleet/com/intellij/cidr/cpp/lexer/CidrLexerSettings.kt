// Working replacement for the C/C++ lexer's settings: the token type provider and the language kind.
package fleet.com.intellij.cidr.cpp.lexer

import fleet.com.jetbrains.cidr.lang.CLanguageKind

class CidrLexerSettings(val tokenTypes: CidrTokenTypeProvider, val languageKind: CLanguageKind) {
  class Builder(private val tokenTypes: CidrTokenTypeProvider, private val languageKind: CLanguageKind) {
    fun build() = CidrLexerSettings(tokenTypes, languageKind)
  }

  companion object {
    fun forLanguage(tokenTypes: CidrTokenTypeProvider, languageKind: CLanguageKind) = Builder(tokenTypes, languageKind)
  }
}

// Working replacement for the C-family language kinds the lexer is set up for.
package fleet.com.jetbrains.cidr.lang

enum class CLanguageKind {
  CPP
}

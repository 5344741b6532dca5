// Working replacement for the bridge's parser factory.
package fleet.lang.intellij.common

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.TokenSet

object ParserFactory {
  fun createMarkerParser(
    parser: PsiParser,
    lexerFactory: () -> Lexer,
    rootCoversWholeText: Boolean,
    whitespaces: TokenSet,
    comments: TokenSet,
    lexerExtender: IntellijHighlightingLexerExtender,
  ) = MarkersIntellijParser(parser, lexerFactory, rootCoversWholeText, whitespaces, comments, lexerExtender)
}

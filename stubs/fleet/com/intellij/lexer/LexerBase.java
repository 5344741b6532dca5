// Working replacement for the IntelliJ platform's lexer base class.
package fleet.com.intellij.lexer;

/**
 * Empty here, while IntelliJ's LexerBase supplies getCurrentPosition and restore.
 */
public abstract class LexerBase extends Lexer {
}

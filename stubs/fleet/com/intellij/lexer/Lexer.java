// Working replacement for the IntelliJ platform's lexer contract.
package fleet.com.intellij.lexer;

import fleet.com.intellij.psi.tree.IElementType;

/**
 * Unlike the platform's Lexer, this class declares no getCurrentPosition or restore.
 */
public abstract class Lexer {
  public abstract void start(CharSequence buffer, int startOffset, int endOffset, int initialState);

  public void start(CharSequence buffer) {
    start(buffer, 0, buffer.length(), 0);
  }

  public abstract int getState();

  public abstract IElementType getTokenType();

  public abstract int getTokenStart();

  public abstract int getTokenEnd();

  public abstract void advance();

  public abstract CharSequence getBufferSequence();

  public abstract int getBufferEnd();

  public String getTokenText() {
    return getBufferSequence().subSequence(getTokenStart(), getTokenEnd()).toString();
  }
}

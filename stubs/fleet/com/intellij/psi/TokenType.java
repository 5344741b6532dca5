// Working replacement for the IntelliJ platform's generic token types.
package fleet.com.intellij.psi;

import fleet.com.intellij.psi.tree.IElementType;

public interface TokenType {
  IElementType WHITE_SPACE = new IElementType("WHITE_SPACE");
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER");
}

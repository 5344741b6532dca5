// Working replacement for the IntelliJ platform's string escape token types.
package fleet.com.intellij.psi;

import fleet.com.intellij.psi.tree.IElementType;

public interface StringEscapesTokenTypes {
  /**
   * Only the valid escape type; IntelliJ also defines invalid character and invalid unicode escape
   * types.
   */
  IElementType VALID_STRING_ESCAPE_TOKEN = new IElementType("VALID_STRING_ESCAPE_TOKEN");
}

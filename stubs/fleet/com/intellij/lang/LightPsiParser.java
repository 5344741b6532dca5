// Working replacement for the IntelliJ platform's light parser contract.
package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.IElementType;

public interface LightPsiParser {
  void parseLight(IElementType root, PsiBuilder builder);
}

// Working replacement for the IntelliJ platform's file element type: the kind of a tree's root.
package fleet.com.intellij.psi.tree;

public class IFileElementType extends IElementType {
  /**
   * Built from a name alone; IntelliJ's file element type is built with a language.
   */
  public IFileElementType(String debugName) {
    super(debugName);
  }
}

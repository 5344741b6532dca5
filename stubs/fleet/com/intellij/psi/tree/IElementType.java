// Working replacement for the IntelliJ platform's element type: a named kind of token or tree node.
package fleet.com.intellij.psi.tree;

public class IElementType {
  private final String debugName;

  /**
   * Takes no language and registers the type in no registry, unlike IntelliJ's constructor.
   */
  public IElementType(String debugName) {
    this.debugName = debugName;
  }

  public String getDebugName() {
    return debugName;
  }

  @Override
  public String toString() {
    return debugName;
  }
}

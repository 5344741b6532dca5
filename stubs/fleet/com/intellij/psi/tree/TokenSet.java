// Working replacement for the IntelliJ platform's token set: an immutable set of element types.
package fleet.com.intellij.psi.tree;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSet {
  private final Set<IElementType> set;

  private TokenSet(Set<IElementType> set) {
    this.set = set;
  }

  public static TokenSet create(IElementType... types) {
    return new TokenSet(new LinkedHashSet<>(Arrays.asList(types)));
  }

  public static TokenSet orSet(TokenSet... sets) {
    Set<IElementType> all = new LinkedHashSet<>();
    for (TokenSet s : sets) all.addAll(s.set);
    return new TokenSet(all);
  }

  public boolean contains(IElementType type) {
    return type != null && set.contains(type);
  }

  /**
   * Order is as passed to create; the platform orders by the types' registration.
   */
  public IElementType[] getTypes() {
    return set.toArray(new IElementType[0]);
  }
}

// Working replacement for the IntelliJ platform's PsiBuilder: runs the lexer over the whole text,
// hands the parser the tokens with whitespace and comments skipped, and records the parser's
// markers (done, drop, rollbackTo) for the tree builder.
package fleet.com.intellij.lang;

import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the platform's PsiBuilder, this class has no error method and builds no tree itself: a
 * caller reads the done markers and the raw lexemes instead.
 */
public class PsiBuilder {
  private final CharSequence text;
  private final TokenSet whitespaces;
  private final TokenSet comments;
  private final List<IElementType> lexedTypes = new ArrayList<>();
  private final List<IElementType> types = new ArrayList<>();
  private final List<Integer> starts = new ArrayList<>();
  private final List<Integer> ends = new ArrayList<>();
  private final List<Marker> production = new ArrayList<>();
  private int current;

  public PsiBuilder(Lexer lexer, CharSequence text, TokenSet whitespaces, TokenSet comments) {
    this.text = text;
    this.whitespaces = whitespaces;
    this.comments = comments;
    lexer.start(text, 0, text.length(), 0);
    while (lexer.getTokenType() != null) {
      lexedTypes.add(lexer.getTokenType());
      types.add(lexer.getTokenType());
      starts.add(lexer.getTokenStart());
      ends.add(lexer.getTokenEnd());
      lexer.advance();
    }
    skipWhitespaceAndComments();
  }

  /**
   * Unlike the platform's PsiBuilder.Marker, this marker has no precede, doneBefore, collapse or
   * error, so a parser cannot wrap a finished node or attach error elements.
   */
  public final class Marker {
    private final int start;
    private int end = -1;
    private IElementType type;

    private Marker(int start) {
      this.start = start;
    }

    public void done(IElementType type) {
      int end = current;
      while (end > start && isWhitespaceOrComment(types.get(end - 1))) end--;
      this.end = end;
      this.type = type;
    }

    public void drop() {
      production.remove(this);
    }

    public void rollbackTo() {
      int index = production.indexOf(this);
      production.subList(index, production.size()).clear();
      for (int i = start; i < types.size(); i++) types.set(i, lexedTypes.get(i));
      current = start;
    }

    public IElementType getType() {
      return type;
    }

    public int getStartIndex() {
      return start;
    }

    public int getEndIndex() {
      return end;
    }
  }

  private boolean isWhitespaceOrComment(IElementType type) {
    return whitespaces.contains(type) || comments.contains(type);
  }

  private void skipWhitespaceAndComments() {
    while (current < types.size() && isWhitespaceOrComment(types.get(current))) current++;
  }

  public Marker mark() {
    Marker marker = new Marker(current);
    production.add(marker);
    return marker;
  }

  public boolean eof() {
    return current >= types.size();
  }

  public IElementType getTokenType() {
    return eof() ? null : types.get(current);
  }

  public String getTokenText() {
    return eof() ? null : text.subSequence(starts.get(current), ends.get(current)).toString();
  }

  public void advanceLexer() {
    if (eof()) return;
    current++;
    skipWhitespaceAndComments();
  }

  public void remapCurrentToken(IElementType type) {
    if (!eof()) types.set(current, type);
  }

  public int rawTokenIndex() {
    return current;
  }

  public IElementType rawLookup(int steps) {
    int index = current + steps;
    return index < 0 || index >= types.size() ? null : types.get(index);
  }

  public int getCurrentOffset() {
    return eof() ? text.length() : starts.get(current);
  }

  public CharSequence getOriginalText() {
    return text;
  }

  /** Raw tokens, whitespace and comments included, with the types the parser remapped. */
  public int getLexemeCount() {
    return types.size();
  }

  public IElementType getLexemeType(int index) {
    return types.get(index);
  }

  public int getLexemeStart(int index) {
    return starts.get(index);
  }

  public int getLexemeEnd(int index) {
    return ends.get(index);
  }

  /** The markers that were done, in the order they were made. */
  public List<Marker> getDoneMarkers() {
    List<Marker> done = new ArrayList<>();
    for (Marker marker : production) if (marker.type != null) done.add(marker);
    return done;
  }
}

// Plain stand-in for the host's typing assists: the builder keeps the assists a language lists, and
// runs its Enter handlers on a document, a caret and the parsed tree the way the editor would,
// inserting a plain line break when no handler stops the key.
package fleet.frontend.editor.typing

import fleet.api.workspace.document.LanguageId
import fleet.ast.AST
import fleet.ast.AstHolder
import fleet.kernel.plugins.ContributionScope
import fleet.frontend.lang.LanguageContribution

enum class Propagation {
  Continue,
  Stop
}

class Caret(var offset: Long)

/** What an Enter handler works on: the document's text, its caret and its tree. */
class EnterContext(var text: String, val currentCaret: Caret, override val ast: AST?) : AstHolder {
  val continuePropagation = Propagation.Continue
  val stopPropagation = Propagation.Stop
}

enum class SelectionFilter {
  Any,
  OnlyCaret
}

class EnterAssist(val id: String) {
  val onlyCaret = SelectionFilter.OnlyCaret
  var selectionFilter = SelectionFilter.Any
  var handler: (EnterContext.() -> Propagation)? = null

  fun handler(handle: EnterContext.() -> Propagation) {
    handler = handle
  }
}

class TypingAssistsBuilder {
  /** Every assist in the order listed, by name. */
  val names = mutableListOf<String>()
  private val enterAssists = mutableListOf<EnterAssist>()

  fun add(name: String) {
    names.add(name)
  }

  fun enter(id: String, configure: EnterAssist.() -> Unit) {
    names.add(id)
    enterAssists.add(EnterAssist(id).apply(configure))
  }

  /** The text and caret after Enter at the caret. */
  fun typeEnter(text: String, offset: Long, ast: AST?): Pair<String, Long> {
    val context = EnterContext(text, Caret(offset), ast)
    for (assist in enterAssists) {
      if (assist.handler?.invoke(context) == Propagation.Stop) return context.text to context.currentCaret.offset
    }
    return text.substring(0, offset.toInt()) + "\n" + text.substring(offset.toInt()) to offset + 1
  }
}

fun assists(build: TypingAssistsBuilder.() -> Unit): TypingAssistsBuilder = TypingAssistsBuilder().apply(build)

fun ContributionScope.typingAssists(languageId: LanguageId, assists: TypingAssistsBuilder) =
  contribute(LanguageContribution("typingAssists", languageId, assists))

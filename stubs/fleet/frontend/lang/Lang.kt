// Plain stand-in for the host's language frontend: keeps the parser, highlighters, indenter,
// commenter and other parts a plug-in registers for a language, and the node aspects it registers
// for node types, and hands them back by language and by aspect id and node type.
package fleet.frontend.lang

import andel.text.Text
import andel.text.TextRange
import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.ast.NodeAspectMap
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.compose.theme.ThemeKey
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.lang.commenter.CodeDocumentationAwareCommenter
import fleet.kernel.plugins.ContributionScope
import fleet.lang.intellij.common.MarkersIntellijParser
import noria.model.components.editor.MarkupData
import noria.model.components.editor.SemanticHighlightingMapper
import noria.model.components.editor.SuggestClosing
import noria.model.components.editor.TextAttributesKey
import kotlin.reflect.KClass

/** One part registered for a language, of a kind such as "parser". */
data class LanguageContribution(val kind: String, val languageId: LanguageId, val value: Any)

@Suppress("UNCHECKED_CAST")
fun <T> ContributionScope.forLanguage(kind: String, languageId: LanguageId): T? =
  contributed<LanguageContribution>().firstOrNull { it.kind == kind && it.languageId == languageId }?.value as T?

fun ContributionScope.parser(languageId: LanguageId, parser: MarkersIntellijParser) =
  contribute(LanguageContribution("parser", languageId, parser))

fun ContributionScope.nodeHighlighter(languageId: LanguageId, highlighter: (SyntaxNode) -> TextAttributesKey?) =
  contribute(LanguageContribution("nodeHighlighter", languageId, highlighter))

fun ContributionScope.semanticHighlightingMapper(languageId: LanguageId, mapper: SemanticHighlightingMapper) =
  contribute(LanguageContribution("semanticHighlightingMapper", languageId, mapper))

fun ContributionScope.frontendMarkup(languageId: LanguageId, markup: (SyntaxNode) -> MarkupData?) =
  contribute(LanguageContribution("frontendMarkup", languageId, markup))

fun ContributionScope.indenter(languageId: LanguageId, indenter: Indenter) =
  contribute(LanguageContribution("indenter", languageId, indenter))

fun ContributionScope.langPeculiarities(languageId: LanguageId, peculiarities: LangPeculiarities) =
  contribute(LanguageContribution("langPeculiarities", languageId, peculiarities))

fun ContributionScope.commenter(languageId: LanguageId, commenter: CodeDocumentationAwareCommenter<*>) =
  contribute(LanguageContribution("commenter", languageId, commenter))

/** What sets a language apart from the host's defaults. */
interface LangPeculiarities

// Node aspects

open class AspectId<T>(val name: String) {
  override fun toString(): String = name
}

data class NodeAspectKey<T>(val aspect: AspectId<T>, val nodeType: Any)

class AspectsRegistrar {
  val factories = linkedMapOf<NodeAspectKey<*>, () -> Any?>()

  fun <T> register(key: NodeAspectKey<T>, factory: () -> T) {
    factories[key] = factory
  }

  override fun toString(): String = "${factories.size} node aspects"

  @Suppress("UNCHECKED_CAST")
  fun <T> aspect(aspect: AspectId<T>, nodeType: Any): T? = factories[NodeAspectKey(aspect, nodeType)]?.invoke() as T?
}

fun ContributionScope.nodeAspects(register: AspectsRegistrar.() -> Unit) = contribute(AspectsRegistrar().apply(register))

/** The aspect registered for the node type by any loaded plug-in. */
fun <T> aspectOf(aspect: AspectId<T>, nodeType: Any): T? =
  ContributionScope.loaded.flatMap { it.contributed<AspectsRegistrar>() }.firstNotNullOfOrNull { it.aspect(aspect, nodeType) }

@Suppress("UNCHECKED_CAST")
fun <T : Any> getAspectMap(aspect: AspectId<T>, kClass: KClass<T>): NodeAspectMap<T> =
  NodeAspectMap(
    ContributionScope.loaded.flatMap { it.contributed<AspectsRegistrar>() }
      .flatMap { registrar -> registrar.factories.keys.filter { it.aspect == aspect }.map { it.nodeType to registrar.aspect(aspect, it.nodeType) as T } }
      .toMap()
  )

object CommentNodeType

object WordNodeAspect : AspectId<Any>("word")

object ValueNodeAspect : AspectId<Any>("value")

object BaseStringValueNodeAspect

object WhitespaceNodeType : fleet.ast.WhitespaceNodeAspect

enum class NodeIndentGuideAspect {
  Declaration,
  Regular;

  object Id : AspectId<NodeIndentGuideAspect>("indent-guide")
}

interface BraceNodeAspect {
  object Id : AspectId<BraceNodeAspect>("brace")
}

interface SimpleBraceNodeAspect : BraceNodeAspect {
  val nodeType: IElementType
  val pairedNodeType: IElementType

  fun shouldSuggestClosing(syntaxNode: SyntaxNode): SuggestClosing
}

abstract class LAngleBraceNodeAspect(val leftBraceNodeType: IElementType, val rightBraceNodeType: IElementType) : BraceNodeAspect {
  abstract fun getWhiteSpaceNodeTypes(): List<IElementType>

  open fun shouldSuggestClosing(prevElement: SyntaxNode, offset: Long): Boolean = false
}

interface FoldableNodeAspect {
  object Id : AspectId<FoldableNodeAspect>("foldable")

  fun foldableRegions(node: SyntaxNode): List<TextRange>

  fun placeholder(node: SyntaxNode): String?

  fun defaultFolded(node: SyntaxNode, textRange: TextRange): Boolean = false
}

/** Folds a block comment that spans several lines. */
val multilineClikeCommentFolding = object : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode) =
    if (node.text.contains('\n')) listOf(TextRange(node.startOffset, node.endOffset)) else listOf()

  override fun placeholder(node: SyntaxNode) = "/*...*/"
}

interface PresentableNodeAspect {
  object Id : AspectId<PresentableNodeAspect>("presentable")

  fun id(node: SyntaxNode): SyntaxNode?

  fun presentation(node: SyntaxNode): String?

  fun icon(node: SyntaxNode): ThemeKey<String>

  fun canContainsPresentableChildren(node: SyntaxNode): Boolean = false
}

// Indenting

data class Indent(val value: String)

class IndentingSettings(val editorConfigs: EditorConfigs)

class IndentingContext(val text: Text, val path: FileAddress?, val settings: IndentingSettings)

enum class IndentingMode {
  Enter
}

interface Indenter {
  fun indent(rawOffset: Long, root: SyntaxNode, context: IndentingContext, mode: IndentingMode): Indent?
}

// The example: does the host's part and no more. It loads CppPlugin into the host stand-in, opens
// the file it is given as a document and runs one command on it, printing the result.
//
//   COMMAND [ARGS...] FILE, with COMMAND one of load, open, tree, highlight, fold, structure,
//   brace OFFSET, comments, enter OFFSET, indent LINE, format [FROM TO], semantic TYPE [MODIFIER...];
//   settings [--arguments TEXT] [--check KEY] and fix take no file.
import andel.operation.CapturedTextRange
import andel.text.Text
import andel.text.TextRange
import andel.text.textLines
import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.ast.AST
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.fs.ProjectRootTag
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsFileLocation
import fleet.cpp.common.ClangFormatConfigEntity
import fleet.cpp.common.clangSmartModeNoComplicationCommandProblemId
import fleet.frontend.code.formatter.api.ThirdPartyFormatter
import fleet.frontend.document.LanguageDetector
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.BraceNodeAspect
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.Indenter
import fleet.frontend.lang.IndentingContext
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.IndentingSettings
import fleet.frontend.lang.LAngleBraceNodeAspect
import fleet.frontend.lang.LanguageContribution
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.SimpleBraceNodeAspect
import fleet.frontend.lang.aspectOf
import fleet.frontend.lang.commenter.CodeDocumentationAwareCommenter
import fleet.frontend.lang.forLanguage
import fleet.frontend.language.MediaTypeRegistration
import fleet.frontend.settings.SettingsRegistrar
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.loadPlugin
import fleet.lang.intellij.common.MarkersIntellijParser
import fleet.language.cpp.CppPlugin
import fleet.plugins.smartMode.common.api.AdhocProjectConfigurator
import fleet.plugins.smartMode.frontend.api.SmartModeProblemActionEntity
import fleet.protocol.code.formatter.FormattingResult
import kotlinx.coroutines.runBlocking
import noria.NoriaContext
import noria.model.components.editor.SemanticHighlightingMapper
import noria.model.components.editor.SuggestClosing
import noria.model.components.editor.TextAttributesKey
import java.io.File

/**
 * Dispatch runs in two stages. The commands that need no document (load, settings, fix) are
 * handled first and return. Every other command takes the last argument as the file, opens and
 * parses it, and passes the arguments between the command and the file to its handler.
 */
fun main(args: Array<String>) {
  // The plugin is loaded before anything else, because every lookup below (forLanguage,
  // contributed, and the problem actions in the database) reads what loading registered.
  val host = loadPlugin(CppPlugin())
  // With no arguments the run stops here with the usage message; firstOrNull avoids an index
  // error.
  val command = args.firstOrNull() ?: error("usage: COMMAND [ARGS...] FILE")
  // "fix" takes the first problem action whose id is the no-compilation-command problem, prints
  // its title and its action's title, then performs the action; first throws when no such entity
  // exists.
  when (command) {
    "load" -> return printLoaded(host)
    "settings" -> return settings(host, args.drop(1))
    "fix" -> return Db.all(SmartModeProblemActionEntity)
      .first { it.smartModeProblemId == clangSmartModeNoComplicationCommandProblemId }
      .let { println("${it.title} (${it.action.title})"); it.action.perform() }
  }
  // For every remaining command the file is the last argument, so "brace 12 a.cpp" opens a.cpp and
  // leaves "12" for the handler.
  val document = open(host, File(args.last()))
  // A document that neither a registration nor a detector recognised has no language, so no
  // per-language contribution can be looked up and the run ends with a message.
  val languageId = document.languageId ?: return println("no language for ${args.last()}")
  // The tree is built once from the whole text and shared by every command below.
  val root = host.forLanguage<MarkersIntellijParser>("parser", languageId)!!.parse(document.text.toString())
  // Drops the command in front and the file behind: "format 0 10 a.cpp" leaves ["0", "10"], and
  // "tree a.cpp" leaves an empty list.
  val arguments = args.drop(1).dropLast(1)
  // brace, enter and indent call single() on the arguments, so each needs exactly one number.
  // semantic takes the type first and any modifiers after it. format uses a range only when given
  // exactly two numbers.
  when (command) {
    "open" -> println("media type: ${document.mediaType}, language: ${languageId.name}")
    "tree" -> printTree(root, "")
    "highlight" -> highlight(host, languageId, root)
    "fold" -> fold(root)
    "structure" -> structure(root, "")
    "brace" -> brace(root, arguments.single().toLong())
    "comments" -> comments(host.forLanguage("commenter", languageId)!!, root)
    "enter" -> host.forLanguage<TypingAssistsBuilder>("typingAssists", languageId)!!
      .typeEnter(document.text.toString(), arguments.single().toLong(), AST(root))
      .let { (text, caret) -> println("caret: $caret"); print(text) }
    "indent" -> indent(host.forLanguage("indenter", languageId)!!, document, root, arguments.single().toInt())
    "format" -> format(host.contributed<ThirdPartyFormatter>().single { it.name == "clang-format" }.formatter, document, arguments)
    "semantic" -> println(
      host.forLanguage<SemanticHighlightingMapper>("semanticHighlightingMapper", languageId)!!
        .mapTextAttributeKey(arguments.first(), "", arguments.drop(1))?.name
    )
    else -> error("unknown command $command")
  }
}

/** Opens the file as a document: media type by file name, else by the registered detectors; takes the nearest .editorconfig. */
fun open(host: ContributionScope, file: File): DocumentEntity {
  // The file is read once, and the same Text backs both the probe and the returned document.
  val text = Text(file.readText())
  // The first registration whose matchers accept the bare file name wins, in contribution order.
  val registration = host.contributed<MediaTypeRegistration>().firstOrNull { r -> r.fileNameMatcher.any { it.matches(file.name) } }
  // The probe has no language or media type yet; it only gives the detectors an address and text
  // to inspect.
  val probe = DocumentEntity(FileAddress(file.absolutePath), text, file.lastModified(), null, null)
  // Detectors run only when no registration matched the name. They are tried from highest priority
  // down, and the first non-null answer is kept, so a name match always beats detection.
  val detected = if (registration != null) null
  else host.contributed<LanguageDetector>().sortedByDescending { it.priority }.firstNotNullOfOrNull { it.detect(probe) }
  // Starts at the file's own directory; it is a var because the .clang-format walk below moves it
  // upward.
  var directory = file.absoluteFile.parentFile
  // Only the nearest .editorconfig on the way up to the root is read. Each line is split at its
  // first '=', and lines without one are dropped. Section headers are not interpreted, so every
  // key=value pair in the file counts.
  generateSequence(directory) { it.parentFile }.map { File(it, ".editorconfig") }.firstOrNull { it.isFile }?.let { editorConfig ->
    val values = editorConfig.readLines().map { it.split('=', limit = 2).map(String::trim) }.filter { it.size == 2 }.associate { (k, v) -> k to v }
    // Missing or non-numeric sizes fall back to 4, so "indent_style = tab" alone gives tab indent,
    // size 4, width 4. The result goes into the global EditorConfigs.current, which the indent
    // command reads.
    EditorConfigs.current = EditorConfigs(values["indent_style"] == "tab", values["indent_size"]?.toIntOrNull() ?: 4, values["tab_width"]?.toIntOrNull() ?: 4)
  }
  // Unlike .editorconfig, every .clang-format found up to the root gets its own entity, each tied
  // to the directory that holds it.
  while (directory != null) {
    val config = File(directory, ".clang-format")
    // The config's text becomes a document of its own, with the file's modification time as its
    // timestamp.
    if (config.isFile) Db.new(ClangFormatConfigEntity) {
      it[ClangFormatConfigEntity.directoryAddressAttr] = FileAddress(directory.path)
      it[ClangFormatConfigEntity.configDocumentAttr] =
        DocumentEntity(FileAddress(config.path), Text(config.readText()), config.lastModified(), null, null)
    }
    // parentFile is null above the root, which ends the loop.
    directory = directory.parentFile
  }
  // The document keeps the probe's address and timestamp. A name match supplies both language and
  // media type, otherwise the detector's result does, and with neither both stay null.
  return DocumentEntity(
    probe.address, text, probe.timestamp,
    registration?.defaultLanguageId ?: detected?.languageId,
    registration?.mediaType ?: detected?.mediaType,
  )
}

/**
 * Prints what loading contributed, grouped as media types, detectors, language contributions and
 * everything else, then the entity types the database knows.
 */
fun printLoaded(host: ContributionScope) {
  host.contributed<MediaTypeRegistration>().forEach {
    println("media type ${it.mediaType} (${it.displayName}): ${it.fileNameMatcher.joinToString { m -> m.toString() }}")
  }
  host.contributed<LanguageDetector>().forEach { println("language detector, priority ${it.priority}") }
  host.contributed<LanguageContribution>().forEach { println("${it.kind} for ${it.languageId.name}") }
  // Contributions outside the three groups above are printed here; ad hoc project configurators
  // also show the configuration they produce.
  host.contributions.filter { it !is MediaTypeRegistration && it !is LanguageDetector && it !is LanguageContribution }
    .forEach { println(if (it is AdhocProjectConfigurator) "ad hoc configuration for ${it.mediaType}: ${it.configuration()}" else "${it::class.simpleName}: $it") }
  println("entity types: ${Db.entityTypes.joinToString { it.kClass.simpleName.toString() }}")
}

/**
 * Leaves print with their text, newlines escaped so each stays on one line. Inner nodes print with
 * their half-open offset range. Each level is indented two more spaces.
 */
fun printTree(node: SyntaxNode, indent: String) {
  val children = node.childNodes()
  if (children.isEmpty()) return println("$indent${node.type} ${node.text.replace("\n", "\\n")}")
  println("$indent${node.type} [${node.startOffset}, ${node.endOffset})")
  children.forEach { printTree(it, "$indent  ") }
}

/**
 * Pre-order walk: each node comes before its children, and the children come in order, built
 * lazily as a sequence.
 */
fun allNodes(node: SyntaxNode): Sequence<SyntaxNode> = sequenceOf(node) + node.childNodes().asSequence().flatMap { allNodes(it) }

/**
 * Every node, inner or leaf, is passed to the language's node highlighter, and only nodes that get
 * a key are printed.
 */
fun highlight(host: ContributionScope, languageId: LanguageId, root: SyntaxNode) {
  val highlighter = host.forLanguage<(SyntaxNode) -> TextAttributesKey?>("nodeHighlighter", languageId)!!
  allNodes(root).forEach { node -> highlighter(node)?.let { println("[${node.startOffset}, ${node.endOffset}) ${node.text} -> ${it.name}") } }
}

/**
 * Nodes whose type has no foldable aspect are skipped. One node may yield several regions, and
 * each is printed with the node's placeholder and whether it starts folded.
 */
fun fold(root: SyntaxNode) = allNodes(root).forEach { node ->
  val aspect = aspectOf(FoldableNodeAspect.Id, node.type) ?: return@forEach
  aspect.foldableRegions(node).forEach {
    println("${node.type} [${it.start}, ${it.end}) '${aspect.placeholder(node)}' folded by default: ${aspect.defaultFolded(node, it)}")
  }
}

/**
 * A child without a presentable aspect is not printed but is searched at the same indent, so
 * presentable nodes under plain ones appear at their parent's level. A presentable node's children
 * are searched only when its aspect allows presentable children.
 */
fun structure(node: SyntaxNode, indent: String) {
  node.childNodes().forEach { child ->
    val aspect = aspectOf(PresentableNodeAspect.Id, child.type)
    if (aspect == null) return@forEach structure(child, indent)
    println("$indent${aspect.presentation(child)} [${aspect.icon(child).id}]")
    if (aspect.canContainsPresentableChildren(child)) structure(child, "$indent  ")
  }
}

/**
 * Reports the brace pairing of the leaf at the offset. A simple brace answers from the leaf
 * itself, while '<' needs the token before it.
 */
fun brace(root: SyntaxNode, offset: Long) {
  val leaf = root.leafByOffset(offset) ?: return println("no token at $offset")
  when (val aspect = aspectOf(BraceNodeAspect.Id, leaf.type)) {
    is SimpleBraceNodeAspect -> println("${leaf.text} pairs with ${aspect.pairedNodeType}; closing: ${aspect.shouldSuggestClosing(leaf)}")
    is LAngleBraceNodeAspect -> {
      // Leaves of the aspect's whitespace types are skipped going left, so the check sees the
      // previous meaningful token.
      var previous = leaf.leafLeft()
      while (previous != null && previous.type in aspect.getWhiteSpaceNodeTypes()) previous = previous.leafLeft()
      // At the start of the file there is no previous token, and no closing is suggested.
      val suggest = previous != null && aspect.shouldSuggestClosing(previous, offset)
      val closing = if (suggest) SuggestClosing.Visible(leaf.text, aspect.rightBraceNodeType.toString()) else SuggestClosing.None
      println("${leaf.text} pairs with ${aspect.rightBraceNodeType}; closing: $closing")
    }
    else -> println("${leaf.text} is no brace")
  }
}

/**
 * Prints the commenter's prefixes and suffixes, then every line or block comment node with whether
 * it counts as documentation.
 */
fun comments(commenter: CodeDocumentationAwareCommenter<*>, root: SyntaxNode) {
  println("line: ${commenter.lineCommentPrefix}, block: ${commenter.blockCommentPrefix} ${commenter.blockCommentSuffix}, " +
    "doc: ${commenter.documentationCommentPrefix} ${commenter.documentationCommentLinePrefix} ${commenter.documentationCommentSuffix}")
  // A comment node whose parent has the same type is skipped, so nested nodes of one comment type
  // print once, at the outermost.
  allNodes(root).filter { (it.type == commenter.lineCommentTokenType || it.type == commenter.blockCommentTokenType) && it.parent()?.type != it.type }
    .forEach { println("${it.text} -> doc comment: ${commenter.isDocumentationComment(it)}") }
}

/**
 * line is zero-based. The indenter is asked what indent Enter gives at that line's first char,
 * with the settings taken from the nearest .editorconfig; a missing answer prints as 'null'.
 */
fun indent(indenter: Indenter, document: DocumentEntity, root: SyntaxNode, line: Int) {
  val offset = textLines(document.text.view())[line].fromChar
  val context = IndentingContext(document.text, document.address, IndentingSettings(EditorConfigs.current))
  println("'${indenter.indent(offset, root, context, IndentingMode.Enter)?.value}'")
}

fun format(formatter: RangeFormatter, document: DocumentEntity, arguments: List<String>) = runBlocking {
  // A document the formatter declines, such as one without an address in the tests, is reported
  // and left as it is.
  if (!formatter.mayFormatDocument(document)) return@runBlocking println("not formatted")
  // FROM and TO are char offsets of a half-open range; without exactly two arguments the whole
  // document is formatted.
  val range = if (arguments.size == 2) TextRange(arguments[0].toLong(), arguments[1].toLong()) else TextRange(0, document.text.charCount)
  // Only a success result is handled; any other result makes the cast throw.
  val result = formatter.formatRanges(document, listOf(CapturedTextRange(range))) as FormattingResult.Success
  // The formatter returns an edit operation rather than text. Applying it to the original text
  // gives the formatted document.
  print(result.operation.operation.apply(document.text))
}

/**
 * Renders the settings page before and after a project root tagged clangd appears, to show which
 * settings become visible. Each option and value pair is then applied to the second rendering, and
 * the stored value is printed.
 */
fun settings(host: ContributionScope, arguments: List<String>) {
  // All values are read and written at a "user" settings location.
  val location = SettingsFileLocation("user")
  // Each call renders into a fresh NoriaContext and returns it, so input goes to the page built
  // after the tagged root exists.
  fun render(): NoriaContext {
    val context = NoriaContext()
    // Registrations from every registrar, highest priority first; those without a presentable name
    // print as not on the page.
    host.contributed<SettingsRegistrar>().flatMap { it.registrations }.sortedByDescending { it.priority }.forEach {
      val page = it.presentableName?.let { name -> "\"$name\" in ${it.group}, priority ${it.priority}" } ?: "not on the page"
      println("${it.key.key}: $page, ${if (it.shownInUi) "shown" else "hidden"}")
      it.renderer?.let { render -> context.nested { render(location, null, null) }.forEach { line -> println("  $line") } }
    }
    return context
  }
  render()
  println("-- a project root tagged clangd appears")
  // Creating this entity is what makes the clangd page settings shownInUi, as ClangdTest checks.
  Db.new(SharedProjectRootEntity) { it[SharedProjectRootEntity.tagAttr] = ProjectRootTag("clangd") }
  val page = render()
  // Arguments are taken in pairs. "--arguments" types the value into the page's single text input.
  // "--check" clicks the checkbox whose key equals the value.
  arguments.chunked(2).forEach { (option, value) ->
    when (option) {
      "--arguments" -> page.textInputs.single()(value)
      "--check" -> page.checkboxes.single { it.first == value }.second()
    }
    // && binds tighter than ||, so the key is clangd.customArguments for --arguments and otherwise
    // the key named by the value.
    val key = host.contributed<SettingsRegistrar>().flatMap { it.registrations }.map { it.key }
      .first { option == "--arguments" && it.key == "clangd.customArguments" || it.key == value }
    // Reading the value back shows how it was stored; "-log=verbose -j=4", for example, becomes a
    // list of two arguments.
    println("${key.key} = ${fleet.common.settings.SettingsValues[key, location]}")
  }
}

/*
 * Computes C/C++ line indents and formats text ranges by running clang-format's reformat over a
 * window of the document. Both indent and formatRanges build a FormatStyle with getStyleForFile
 * and cut a slice of lines around the target with pickDocumentSlice. They encode that slice as
 * zero-terminated UTF-8 and pass clang-format ranges measured from the slice start. indent first
 * inserts a placeholder from pickPlaceholder on blank or ')'-led lines and reads the indent from
 * the returned whitespace; formatRanges turns the replacements into one composed document
 * operation. lastErrorDocumentTimestamp is the only mutable state, shared by every call that
 * builds a style.
 */
package fleet.language.cpp

import andel.operation.CapturedTextRange
import andel.operation.composeAll
import andel.operation.rebase
import andel.text.TextLines
import andel.text.TextRange
import andel.text.charSequence
import andel.text.replaceOperation
import andel.text.textLineAtOffset
import andel.text.textLines

import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.api.parent
import fleet.api.workspace.document.VersionedOperation
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.common.document.getLanguageId
import fleet.common.document.getLocationFileAddress
import fleet.common.document.getTimestamp
import fleet.cpp.common.ClangFormatConfigEntity
import fleet.cpp.common.ClangFormatException
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.editor.editorconfig.getEditorConfig
import fleet.frontend.editor.editorconfig.indentSize
import fleet.frontend.editor.editorconfig.isTabIndent
import fleet.frontend.editor.editorconfig.tabWidth
import fleet.frontend.lang.Indent
import fleet.frontend.lang.Indenter
import fleet.frontend.lang.IndentingContext
import fleet.frontend.lang.IndentingMode
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.protocol.code.formatter.FormattingResult
import fleet.util.encodeToByteArrayUtf8

import org.clang.format.FormatGlobals
import org.clang.format.FormatStyle
import org.clang.tooling.core.Range
import org.llvm.adt.StringRef
import org.llvm.adt.aliases.ArrayRef

/**
 * A null scope means style parse errors are still recorded in lastErrorDocumentTimestamp but never
 * reported; withoutPlugin is such an instance.
 */
class ClangFormatIndenter(val scope: PluginScope? = null) : RangeFormatter(), Indenter {
  companion object {
    val withoutPlugin = ClangFormatIndenter()
  }

  /**
   * Timestamp of the config document whose parse failure was last handled, compared against each
   * new failure in getStyleForFile.
   */
  private var lastErrorDocumentTimestamp = -1L

  /**
   * "///" is tried before "//" so a doc-comment marker is returned whole; the result is only ever
   * tested for being non-empty.
   */
  private fun getCommentMarker(line: String): String {
    for (marker in listOf("///", "//")) {
      val index = line.lastIndexOf(marker)
      if (index != -1) {
        return line.substring(index, index + marker.length)
      }
    }
    return ""
  }

  /**
   * The count starts at 1 as if a ')' had just been read; e.g. "if (x" stops after the '(' and
   * returns "if", while unbalanced text returns "".
   */
  private fun beforeMatchingOpeningParen(text: String): String {
    var parenCount = 1
    var index = text.length - 1
    while (parenCount > 0 && 0 <= index) {
      if (text[index] == '(') --parenCount
      else if (text[index] == ')') ++parenCount
      --index
    }
    return if (parenCount == 0) text.substring(0, index + 1).trimEnd() else ""
  }

  private fun endsWithIfOrLoopKeyword(text: String): Boolean =
    text.endsWith("if") || text.endsWith("for") || text.endsWith("while")

  private fun endsWithElseOrBlockBeginKeyword(text: String): Boolean =
    text.endsWith("else") || text.endsWith("do")

  /**
   * Picks the token inserted at a line start so clang-format has something to place there; the
   * checks run in priority order and the first match wins.
   */
  private fun pickPlaceholder(text: CharSequence, offset: Int): String {
    // offset is a line start, so offset - 1 is the previous line's newline and the search for the
    // one before starts at offset - 2; e.g. "ab\ncd\n" with offset 6 gives "cd".
    val prevLine = if (offset > 1) {
      val prevLineStart = text.lastIndexOf('\n', offset - 2)
      text.subSequence(prevLineStart + 1, offset - 1).toString()
    }
    else ""
    if (getCommentMarker(prevLine).isNotEmpty()) {
      return "ident"
    }

    val frontText = text.subSequence(0, offset).toString().trimEnd()
    if (frontText.endsWith(",")) return "ident,"
    if (frontText.endsWith(";")) return "ident;"

    // The first newline at or after offset ends the current line, and the next one ends the
    // following line; with no second newline the following line counts as empty.
    val nextLine = text.indexOf('\n', offset).let { nextLineStart ->
      if (0 <= nextLineStart) {
        text.indexOf('\n', nextLineStart + 1).let { nextLineEnd ->
          if (0 <= nextLineEnd) {
            text.subSequence(nextLineStart + 1, nextLineEnd).toString()
          }
          else ""
        }
      }
      else ""
    }
    // Before a preprocessor line the placeholder spans two lines, a comment and then a statement.
    if (nextLine.trimStart().startsWith("#")) return "/**/\nident;"

    // After "if (...)", "for (...)" or "while (...)" this returns ";" at once; other ')' endings
    // yield false, while text without a closing ')' checks for else or do.
    val requireNonCommentPlaceholder = if (frontText.endsWith(")")) {
      val beforeOpeningParen = beforeMatchingOpeningParen(frontText.substring(0, frontText.length - 1))
      if (endsWithIfOrLoopKeyword(beforeOpeningParen)) {
        return ";"
      }
      else false
    }
    else endsWithElseOrBlockBeginKeyword(frontText)
    if (requireNonCommentPlaceholder) return ";"

    return "/**/"
  }

  /**
   * Parent directories of [path] are searched upwards for a ClangFormatConfigEntity;
   * the first one found is returned
   */
  @OptIn(ExperimentalStdlibApi::class)
  private fun getStyleText(path: FileAddress): Pair<ByteArray, Long>? {
    // The search starts at the file's parent directory, so the nearest config wins.
    var dir: FileAddress? = path.parent()
    while (dir != null) {
      entity(ClangFormatConfigEntity.directoryAddressAttr, dir)?.let {
        val configDocument = it.configDocument
        val configText = configDocument.text
        // A zero byte is appended so the bytes form a null-terminated string, as
        // encodeToUtf8WithZeroEnding does for source text.
        val configAsBytes = configText.view()
                              .string(0, configText.charCount.toInt())
                              .encodeToByteArray() + 0.toByte()
        return configAsBytes to configDocument.getTimestamp()
      }
      dir = dir.parent()
    }
    return null
  }

  /**
   * A found config is parsed over the LLVM base style; only when there is none do the editorconfig
   * tab and indent settings apply.
   */
  private fun getStyleForFile(path: FileAddress?, editorConfig: EditorConfigs): FormatStyle {
    val style = FormatGlobals.getLLVMStyle()
    val contentsAndTimestamp = if (path != null) getStyleText(path) else null
    if (contentsAndTimestamp != null) {
      val (contents, timestamp) = contentsAndTimestamp
      try {
        val err = FormatGlobals.parseConfiguration(StringRef(contents), style)
        // A nonzero parse result is turned into the exception so both failure paths share the
        // catch below.
        if (err.value() != 0) {
          throw ClangFormatException(err.value())
        }
      }
      catch (e: ClangFormatException) {
        // report an error only once per config document version
        if (lastErrorDocumentTimestamp != timestamp) {
          lastErrorDocumentTimestamp = timestamp
          scope?.also { s -> saga(s) { reportStyleError(e) } }
        }
      }
    }
    else {
      val useTabs = isTabIndent(editorConfig, path)
      if (useTabs) {
        style.UseTab = FormatStyle.UseTabStyle.UT_Always
        style.TabWidth = tabWidth(editorConfig, path)
        // With tabs, one indent level equals one tab width.
        style.IndentWidth = style.TabWidth
      }
      else {
        style.UseTab = FormatStyle.UseTabStyle.UT_Never
        style.IndentWidth = indentSize(editorConfig, path)
      }
    }
    // These overrides apply in both branches and replace any config values: up to 1000 blank lines
    // are kept, and ColumnLimit 0 lifts the line-width limit.
    style.MaxEmptyLinesToKeep = 1000
    style.KeepEmptyLinesAtTheStartOfBlocks = true
    style.ColumnLimit = 0

    style.SortIncludes = false //disable includes sort
    return style
  }

  /**
   * Indent is computed for the line holding rawOffset, with offset moved to that line's start.
   */
  override fun indent(rawOffset: Long, root: SyntaxNode, context: IndentingContext, mode: IndentingMode): Indent? {
    val text = context.text
    val currentLine = textLineAtOffset(text.view(), rawOffset.toInt())
    val offset = currentLine.fromChar
    val style = getStyleForFile(context.path, context.settings.editorConfigs)

    // A blank line, or one starting with ')', gets a placeholder inserted at its start,
    // so that clang-format has something to indent there.
    val lineText = currentLine.asCharSequence()
    val addEmptyLineChunk =
      if (lineText.trim().isEmpty() || lineText.trim().startsWith(')')) {
        pickPlaceholder(text = charSequence(text.view()), offset = offset.toInt())
      } else {
        ""
      }

    // The slice holds the line plus up to 100 lines before and 50 after it.
    val (start, end) = pickDocumentSlice(textLines(text.view()), offset, offset)

    // A one-character range at the line start, measured from the slice start, covering the
    // placeholder's first character when one is inserted.
    val rangesArr = arrayOf(Range(offset.toInt() - start.toInt(), 1))

    val contentsForFormatterInUtf8 =
      encodeToUtf8WithZeroEnding(
        charSequence(text.view(), start, offset),
        addEmptyLineChunk,
        charSequence(text.view(), offset, end)
      )

    // Reformat returns replacements with offsets relative to the slice.
    val replacements = FormatGlobals.reformat(style, StringRef(contentsForFormatterInUtf8), ArrayRef(rangesArr, false))
    val indentValue =
      if (!replacements.empty()) {
        // The indent is taken from the first replacement that lies before the line start and
        // begins with a newline, i.e. the whitespace ahead of the placeholder or line; it is
        // returned as clang-format gives it, tabs included.
        replacements.find { r -> r.offset < offset.toInt() - start && r.replacementText.startswith("\n") }
          ?.let { r ->
            val s = r.replacementText.ltrim(StringRef("\n"))
            // Leading newlines are dropped first, so e.g. "\n\n    " gives 4 spaces.
            val spacesCount = s.size() - s.ltrim().size()
            s.toJavaString().take(spacesCount)
          }
      }
      else null

    // With no replacements, or none matching, no indent is suggested.
    return if (indentValue != null) Indent(indentValue) else null
  }

  override fun requiresSmartMode(document: DocumentEntity): Boolean = false
  /**
   * Only documents whose language id equals cppLanguageId are formatted here.
   */
  override suspend fun mayFormatDocument(document: DocumentEntity): Boolean {
    return getLanguageId(document) == cppLanguageId
  }

  /**
   * Throws IllegalArgumentException on an empty range list because first() and last() below need
   * at least one range.
   */
  override suspend fun formatRanges(document: DocumentEntity, ranges: List<CapturedTextRange>): FormattingResult {
    require(ranges.isNotEmpty())
    val lines = textLines(document.text.view())

    val style = getStyleForFile(getLocationFileAddress(document), getEditorConfig(document))

    val sortedTextRanges = ranges.map {
      // Captured ranges are rebased onto the current text before sorting by start.
      it.rebase(document.asDocument())
    }.sortedBy { it.start }

    // One slice spans from the first range's start to the last range's end.
    val slice = pickDocumentSlice(lines, sortedTextRanges.first().start, sortedTextRanges.last().end)

    val relativeRanges = sortedTextRanges.map { Range((it.start - slice.start).toInt(), it.length.toInt()) }.toTypedArray()

    val contentsForFormatterInUtf8 =
      encodeToUtf8WithZeroEnding(
        charSequence(document.text.view(), slice.start, slice.end)
      )

    val fixes = FormatGlobals.reformat(style, StringRef(contentsForFormatterInUtf8), ArrayRef(relativeRanges, false))

    // Each replacement is shifted back by slice.start and built against the same unmodified text,
    // then all are merged by composeAll.
    val ops = fixes.map {
      val start = it.offset + slice.start
      val end = start + it.length
      val newText = it.replacementText.toJavaString()
      replaceOperation(document.text.view(), start.toInt(), end.toInt(), newText)
    }

    // The operation carries the timestamp of the version the ranges were rebased on.
    val result = VersionedOperation(document.getTimestamp(), composeAll(ops))

    return FormattingResult.Success(result)
  }

  private fun pickDocumentSlice(lines: TextLines, rangeStart: Long, rangeEnd: Long): TextRange {
    val lineNumberWithStart = lines.offsetToLineNumber(rangeStart)
    val goodFirstLineNumber = (lineNumberWithStart - 100).coerceAtLeast(0)

    val lineNumberWithEnd = lines.offsetToLineNumber(rangeEnd)
    val goodLastLineNumber = (lineNumberWithEnd + 50).coerceAtMost(lines.last().lineNumber)
    return TextRange(lines[goodFirstLineNumber].fromChar, lines[goodLastLineNumber].toCharIncludingSeparator)
  }

  /**
   * The pieces are joined, then a NUL char is appended before UTF-8 encoding.
   */
  private fun encodeToUtf8WithZeroEnding(vararg strings: CharSequence): ByteArray {
    val contentsForFormatter = buildString {
      strings.forEach { append(it) }
      append(0.toChar()) // null-terminated string for Clang
    }

    return contentsForFormatter.encodeToByteArrayUtf8()
  }
}

// Working replacement for clang-format's library API: hands on to Debian's clang-format binary. The
// style is the LLVM style or a parsed .clang-format configuration, with the fields set here on top;
// it reaches the binary as a configuration file.
package org.clang.format

import org.clang.tooling.core.Range
import org.clang.tooling.core.Replacement
import org.clang.tooling.core.Replacements
import org.llvm.adt.StringRef
import org.llvm.adt.aliases.ArrayRef
import java.io.File
import java.nio.file.Files

class FormatStyle {
  enum class UseTabStyle(val configValue: String) {
    UT_Never("Never"),
    UT_Always("Always"),
  }

  /** The parsed .clang-format text; null for the LLVM style. */
  internal var configuration: String? = null

  var UseTab: UseTabStyle? = null
  var TabWidth: Int? = null
  var IndentWidth: Int? = null
  var MaxEmptyLinesToKeep: Int? = null
  var KeepEmptyLinesAtTheStartOfBlocks: Boolean? = null
  var ColumnLimit: Int? = null
  var SortIncludes: Boolean? = null

  internal fun overrides(): Map<String, String> = listOfNotNull(
    UseTab?.let { "UseTab" to it.configValue },
    TabWidth?.let { "TabWidth" to "$it" },
    IndentWidth?.let { "IndentWidth" to "$it" },
    MaxEmptyLinesToKeep?.let { "MaxEmptyLinesToKeep" to "$it" },
    KeepEmptyLinesAtTheStartOfBlocks?.let { "KeepEmptyLinesAtTheStartOfBlocks" to "$it" },
    ColumnLimit?.let { "ColumnLimit" to "$it" },
    SortIncludes?.let { "SortIncludes" to if (it) "CaseSensitive" else "Never" },
  ).toMap()
}

/** A std::error_code: 0 for success. */
class ErrorCode(private val value: Int) {
  fun value(): Int = value
}

object FormatGlobals {
  private class Result(val exitCode: Int, val output: String, val error: String)

  private fun run(arguments: List<String>, input: ByteArray = ByteArray(0)): Result {
    val process = ProcessBuilder(listOf("clang-format") + arguments).start()
    process.outputStream.use { it.write(input) }
    val error = StringBuilder()
    val errorReader = Thread { error.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
    val output = process.inputStream.bufferedReader().readText()
    errorReader.join()
    return Result(process.waitFor(), output, error.toString())
  }

  private fun <T> withConfigFile(configuration: String, action: (File) -> T): T {
    val directory = Files.createTempDirectory("clang-format").toFile()
    try {
      return action(File(directory, ".clang-format").apply { writeText(configuration) })
    } finally {
      directory.deleteRecursively()
    }
  }

  /**
   * Every field starts null here, unlike clang's getLLVMStyle, which fills them (ColumnLimit 80,
   * IndentWidth 2); a null field takes what clang-format dumps.
   */
  fun getLLVMStyle(): FormatStyle = FormatStyle()

  /** Fills the style from the configuration text; a configuration clang-format rejects gives its error. */
  fun parseConfiguration(configuration: StringRef, style: FormatStyle): ErrorCode {
    val text = configuration.toJavaString()
    val result = withConfigFile(text) { run(listOf("--dump-config", "--style=file:${it.path}")) }
    // Only the text is kept, so the fields stay as they were and any set before still win over it;
    // clang's parseConfiguration overwrites the fields the text names.
    if (result.exitCode == 0) style.configuration = text
    return ErrorCode(result.exitCode)
  }

  /** The full configuration of the style, with its fields on top. */
  private fun dumpConfiguration(style: FormatStyle): String {
    val dump = style.configuration?.let { configuration ->
      withConfigFile(configuration) { run(listOf("--dump-config", "--style=file:${it.path}")) }
    } ?: run(listOf("--dump-config", "--style=LLVM"))
    val overrides = style.overrides()
    return dump.output.lines().joinToString("\n") { line ->
      val key = line.substringBefore(':')
      overrides[key]?.let { "$key: $it" } ?: line
    }
  }

  /**
   * The replacements clang-format makes in the ranges of the code. Ranges and replacements count
   * characters of the code's text; the binary counts UTF-8 bytes.
   */
  fun reformat(style: FormatStyle, code: StringRef, ranges: ArrayRef<Range>): Replacements {
    val text = code.toJavaString()
    // The byte offset of each character index of the text, up to its end.
    val byteOffsets = IntArray(text.length + 1)
    text.forEachIndexed { index, char -> byteOffsets[index + 1] = byteOffsets[index] + utf8Length(char) }
    val result = withConfigFile(dumpConfiguration(style)) { config ->
      val rangeArguments = ranges.flatMap {
        val start = byteOffsets[it.offset]
        listOf("--offset=$start", "--length=${byteOffsets[it.offset + it.length] - start}")
      }
      run(
        listOf("--style=file:${config.path}", "--assume-filename=input.cpp", "--output-replacements-xml") + rangeArguments,
        text.toByteArray(Charsets.UTF_8),
      )
    }
    check(result.exitCode == 0) { "clang-format failed: ${result.error}" }
    return Replacements(
      REPLACEMENT.findAll(result.output).map {
        val start = byteOffsets.binarySearch(it.groupValues[1].toInt())
        val end = byteOffsets.binarySearch(it.groupValues[1].toInt() + it.groupValues[2].toInt())
        Replacement(start, end - start, StringRef(decodeEntities(it.groupValues[3])))
      }.toList()
    )
  }

  /** UTF-8 bytes of one UTF-16 character; each half of a surrogate pair takes half of its four. */
  private fun utf8Length(char: Char): Int = when {
    char.code < 0x80 -> 1
    char.code < 0x800 || char.isSurrogate() -> 2
    else -> 3
  }

  private val REPLACEMENT = Regex("<replacement offset='(\\d+)' length='(\\d+)'>(.*?)</replacement>", RegexOption.DOT_MATCHES_ALL)

  private fun decodeEntities(text: String): String =
    Regex("&(#\\d+|lt|gt|amp|apos|quot);").replace(text) {
      when (val entity = it.groupValues[1]) {
        "lt" -> "<"
        "gt" -> ">"
        "amp" -> "&"
        "apos" -> "'"
        "quot" -> "\""
        else -> entity.drop(1).toInt().toChar().toString()
      }
    }
}

// Working replacement for the C/C++ highlighting lexer: reads C and C++ source and emits every token
// with the type the settings' provider gives for it. Doc comments lex as ordinary comments.
package fleet.com.intellij.cidr.cpp.lexer

import fleet.com.intellij.lexer.LexerBase
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType

class OCHighlightingLexer(settings: CidrLexerSettings) : LexerBase() {
  private val types = settings.tokenTypes
  private var buffer: CharSequence = ""
  private var bufferEnd = 0
  private var tokenStart = 0
  private var tokenEnd = 0
  private var tokenType: IElementType? = null
  private var atLineStart = true
  private var inIncludeDirective = false

  /**
   * This stub ignores initialState: each start assumes a line start outside any include directive,
   * and getState always reports 0. Lexers built on the platform's Lexer contract instead resume in
   * the state they are given.
   */
  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    this.buffer = buffer
    bufferEnd = endOffset
    tokenEnd = startOffset
    atLineStart = true
    inIncludeDirective = false
    advance()
  }

  override fun getState(): Int = 0
  override fun getTokenType(): IElementType? = tokenType
  override fun getTokenStart(): Int = tokenStart
  override fun getTokenEnd(): Int = tokenEnd
  override fun getBufferSequence(): CharSequence = buffer
  override fun getBufferEnd(): Int = bufferEnd

  override fun advance() {
    tokenStart = tokenEnd
    if (tokenStart >= bufferEnd) {
      tokenType = null
      return
    }
    val type = lexToken()
    tokenType = type
    val text = buffer.subSequence(tokenStart, tokenEnd)
    when {
      type == TokenType.WHITE_SPACE && text.contains('\n') -> {
        atLineStart = true
        inIncludeDirective = false
      }
      type == TokenType.WHITE_SPACE || type == types.EOL_ESCAPE -> {}
      else -> atLineStart = false
    }
  }

  private fun charAt(offset: Int): Char = if (offset < bufferEnd) buffer[offset] else '\u0000'

  private fun startsWith(prefix: String, offset: Int = tokenStart): Boolean =
    offset + prefix.length <= bufferEnd && prefix.indices.all { buffer[offset + it] == prefix[it] }

  private fun isIdentifierPart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

  private fun skipWhile(from: Int, condition: (Char) -> Boolean): Int {
    var offset = from
    while (offset < bufferEnd && condition(buffer[offset])) offset++
    return offset
  }

  private fun lexToken(): IElementType {
    val c = buffer[tokenStart]
    return when {
      c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000c' || c == '\u000b' -> {
        tokenEnd = skipWhile(tokenStart) { it == ' ' || it == '\t' || it == '\n' || it == '\r' || it == '\u000c' || it == '\u000b' }
        TokenType.WHITE_SPACE
      }
      c == '\\' && (charAt(tokenStart + 1) == '\n' || startsWith("\r\n", tokenStart + 1)) -> {
        tokenEnd = tokenStart + if (charAt(tokenStart + 1) == '\n') 2 else 3
        types.EOL_ESCAPE
      }
      startsWith("//") -> {
        tokenEnd = skipWhile(tokenStart) { it != '\n' && it != '\r' }
        types.EOL_COMMENT
      }
      startsWith("/*") -> {
        var end = tokenStart + 2
        while (end < bufferEnd && !startsWith("*/", end)) end++
        tokenEnd = minOf(end + 2, bufferEnd)
        types.BLOCK_COMMENT
      }
      c == '#' && atLineStart -> lexDirective()
      inIncludeDirective && (c == '<' || c == '"') -> {
        val close = if (c == '<') '>' else '"'
        val end = skipWhile(tokenStart + 1) { it != close && it != '\n' }
        tokenEnd = if (charAt(end) == close) end + 1 else end
        inIncludeDirective = false
        types.HEADER_PATH_LITERAL
      }
      c.isLetter() || c == '_' || c == '$' -> lexWord()
      c.isDigit() || c == '.' && charAt(tokenStart + 1).isDigit() -> lexNumber()
      c == '"' -> lexQuoted(tokenStart, '"', types.STRING_LITERAL)
      c == '\'' -> lexQuoted(tokenStart, '\'', types.CHARACTER_LITERAL)
      else -> lexPunctuator()
    }
  }

  private fun lexDirective(): IElementType {
    val nameStart = skipWhile(tokenStart + 1) { it == ' ' || it == '\t' }
    val nameEnd = skipWhile(nameStart) { isIdentifierPart(it) }
    tokenEnd = if (nameEnd == nameStart) tokenStart + 1 else nameEnd
    val type = when (buffer.subSequence(nameStart, nameEnd).toString()) {
      "" -> types.EMPTY_DIRECTIVE
      "if" -> types.IF_DIRECTIVE
      "ifdef" -> types.IFDEF_DIRECTIVE
      "ifndef" -> types.IFNDEF_DIRECTIVE
      "elif" -> types.ELIF_DIRECTIVE
      "elifdef" -> types.ELIFDEF_DIRECTIVE
      "elifndef" -> types.ELIFNDEF_DIRECTIVE
      "else" -> types.ELSE_DIRECTIVE
      "endif" -> types.ENDIF_DIRECTIVE
      "include" -> types.INCLUDE_DIRECTIVE
      "include_next" -> types.INCLUDE_NEXT_DIRECTIVE
      "import" -> types.IMPORT_DIRECTIVE
      "define" -> types.DEFINE_DIRECTIVE
      "undef" -> types.UNDEF_DIRECTIVE
      "line" -> types.LINE_DIRECTIVE
      "error" -> types.ERROR_DIRECTIVE
      "warning" -> types.WARNING_DIRECTIVE
      "pragma" -> types.PRAGMA_DIRECTIVE
      else -> types.UNKNOWN_DIRECTIVE
    }
    inIncludeDirective = type == types.INCLUDE_DIRECTIVE || type == types.INCLUDE_NEXT_DIRECTIVE || type == types.IMPORT_DIRECTIVE
    return type
  }

  private fun lexWord(): IElementType {
    val end = skipWhile(tokenStart) { isIdentifierPart(it) }
    val word = buffer.subSequence(tokenStart, end).toString()
    val next = charAt(end)
    if (next == '"' && word in rawStringPrefixes) return lexRawString(end)
    if ((next == '"' || next == '\'') && word in literalPrefixes) {
      return lexQuoted(end, next, if (next == '"') types.STRING_LITERAL else types.CHARACTER_LITERAL)
    }
    tokenEnd = end
    return keywords[word]?.invoke(types) ?: types.IDENTIFIER
  }

  private fun lexQuoted(quoteOffset: Int, quote: Char, type: IElementType): IElementType {
    var offset = quoteOffset + 1
    while (offset < bufferEnd && buffer[offset] != quote && buffer[offset] != '\n') {
      offset += if (buffer[offset] == '\\' && offset + 1 < bufferEnd) 2 else 1
    }
    tokenEnd = if (charAt(offset) == quote) offset + 1 else offset
    return type
  }

  private fun lexRawString(quoteOffset: Int): IElementType {
    val open = buffer.indexOf('(', quoteOffset)
    val delimiter = if (open < 0) null else buffer.subSequence(quoteOffset + 1, open).toString()
    if (delimiter == null || delimiter.any { it.isWhitespace() || it == ')' || it == '\\' }) {
      tokenEnd = skipWhile(quoteOffset + 1) { it != '\n' }
      return types.WRONG_RAW_STRING_LITERAL
    }
    val close = buffer.indexOf(")$delimiter\"", open + 1)
    tokenEnd = if (close < 0) bufferEnd else close + delimiter.length + 2
    return if (close < 0) types.WRONG_RAW_STRING_LITERAL else types.RAW_STRING_LITERAL
  }

  private fun lexNumber(): IElementType {
    var offset = tokenStart
    var isFloat = false
    var isHex = false
    val digits: (Char) -> Boolean
    if (startsWith("0x") || startsWith("0X")) {
      isHex = true
      offset += 2
      digits = { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == '\'' }
    } else if (startsWith("0b") || startsWith("0B")) {
      offset += 2
      digits = { it == '0' || it == '1' || it == '\'' }
    } else {
      digits = { it.isDigit() || it == '\'' }
    }
    offset = skipWhile(offset, digits)
    if (charAt(offset) == '.') {
      isFloat = true
      offset = skipWhile(offset + 1, digits)
    }
    val exponent = if (isHex) "pP" else "eE"
    if (charAt(offset) in exponent) {
      isFloat = true
      offset++
      if (charAt(offset) == '+' || charAt(offset) == '-') offset++
      offset = skipWhile(offset) { it.isDigit() }
    }
    tokenEnd = skipWhile(offset) { isIdentifierPart(it) }
    return when {
      isFloat && isHex -> types.HEX_FLOAT_LITERAL
      isFloat -> types.FLOAT_LITERAL
      else -> types.INTEGER_LITERAL
    }
  }

  private fun lexPunctuator(): IElementType {
    // "<::" is "<" then "::" unless a ':' or '>' follows.
    if (startsWith("<::") && charAt(tokenStart + 3) != ':' && charAt(tokenStart + 3) != '>') {
      tokenEnd = tokenStart + 1
      return types.LT
    }
    for ((symbol, type) in punctuators) {
      if (startsWith(symbol)) {
        tokenEnd = tokenStart + symbol.length
        return type(types)
      }
    }
    tokenEnd = tokenStart + 1
    return TokenType.BAD_CHARACTER
  }

  private companion object {
    val literalPrefixes = setOf("L", "u", "U", "u8")
    val rawStringPrefixes = setOf("R", "LR", "uR", "UR", "u8R")

    // Longest symbols first, so the first match is the longest one.
    val punctuators: List<Pair<String, CidrTokenTypeProvider.() -> IElementType>> = listOf(
      "%:%:" to { HASHHASH }, "..." to { ELLIPSIS }, "<=>" to { SPACESHIP }, "<<=" to { LTLTEQ },
      ">>=" to { GTGTEQ }, "->*" to { DEREF_MUL }, "->" to { DEREF }, ".*" to { DOT_MUL }, "::" to { COLON2X },
      "++" to { PLUSPLUS }, "--" to { MINUSMINUS }, "&&" to { ANDAND }, "||" to { OROR }, "<<" to { LTLT },
      ">>" to { GTGT }, "<=" to { LTEQ }, ">=" to { GTEQ }, "==" to { EQEQ }, "!=" to { EXCLEQ },
      "*=" to { MULTEQ }, "/=" to { DIVEQ }, "%=" to { PERCEQ }, "+=" to { PLUSEQ }, "-=" to { MINUSEQ },
      "&=" to { ANDEQ }, "^=" to { XOREQ }, "|=" to { OREQ }, "##" to { HASHHASH }, "<%" to { LBRACE },
      "%>" to { RBRACE }, "<:" to { LBRACKET }, ":>" to { RBRACKET }, "%:" to { HASH },
      "{" to { LBRACE }, "}" to { RBRACE }, "[" to { LBRACKET }, "]" to { RBRACKET }, "(" to { LPAR },
      ")" to { RPAR }, "." to { DOT }, "&" to { AND }, "*" to { MUL }, "+" to { PLUS }, "-" to { MINUS },
      "~" to { TILDE }, "!" to { EXCL }, "/" to { DIV }, "%" to { PERC }, "<" to { LT }, ">" to { GT },
      "^" to { XOR }, "|" to { OR }, "?" to { QUEST }, ":" to { COLON }, ";" to { SEMICOLON }, "=" to { EQ },
      "," to { COMMA }, "#" to { HASH }, "@" to { AT },
    )

    val keywords: Map<String, CidrTokenTypeProvider.() -> IElementType> = mapOf(
      "alignas" to { ALIGNAS_CPP_KEYWORD }, "_Alignas" to { ALIGNAS_KEYWORD }, "alignof" to { ALIGNOF_CPP_KEYWORD },
      "_Alignof" to { ALIGNOF_KEYWORD }, "concept" to { CONCEPT_CPP_KEYWORD }, "consteval" to { CONSTEVAL_CPP_KEYWORD },
      "constexpr" to { CONSTEXPR_CPP_KEYWORD }, "constinit" to { CONSTINIT_CPP_KEYWORD },
      "const_cast" to { CONST_CAST_CPP_KEYWORD }, "const" to { CONST_KEYWORD }, "co_await" to { CO_AWAIT_CPP_KEYWORD },
      "co_return" to { CO_RETURN_CPP_KEYWORD }, "co_yield" to { CO_YIELD_CPP_KEYWORD },
      "decltype" to { DECLTYPE_CPP_KEYWORD }, "delete" to { DELETE_CPP_KEYWORD },
      "dynamic_cast" to { DYNAMIC_CAST_CPP_KEYWORD }, "explicit" to { EXPLICIT_CPP_KEYWORD },
      "export" to { EXPORT_MODULE_KEYWORD }, "extern" to { EXTERN_KEYWORD }, "false" to { FALSE_CPP_KEYWORD },
      "friend" to { FRIEND_CPP_KEYWORD }, "goto" to { GOTO_KEYWORD }, "inline" to { INLINE_KEYWORD },
      "mutable" to { MUTABLE_CPP_KEYWORD }, "new" to { NEW_CPP_KEYWORD }, "noexcept" to { NOEXCEPT_KEYWORD },
      "nullptr" to { NULL_CPP_KEYWORD }, "operator" to { OPERATOR_CPP_KEYWORD }, "register" to { REGISTER_KEYWORD },
      "reinterpret_cast" to { REINTERPRET_CAST_CPP_KEYWORD }, "requires" to { REQUIRES_CPP_KEYWORD },
      "sizeof" to { SIZEOF_KEYWORD }, "static_assert" to { STATIC_ASSERT_KEYWORD },
      "_Static_assert" to { STATIC_ASSERT_C_KEYWORD }, "static_cast" to { STATIC_CAST_CPP_KEYWORD },
      "static" to { STATIC_KEYWORD }, "template" to { TEMPLATE_CPP_KEYWORD }, "this" to { THIS_CPP_KEYWORD },
      "thread_local" to { THREAD_LOCAL_KEYWORD }, "_Thread_local" to { THREAD_LOCAL_C_KEYWORD },
      "__thread" to { __THREAD_KEYWORD }, "throw" to { THROW_KEYWORD }, "true" to { TRUE_CPP_KEYWORD },
      "typeid" to { TYPEID_CPP_KEYWORD }, "typename" to { TYPENAME_CPP_KEYWORD }, "union" to { UNION_KEYWORD },
      "using" to { USING_CPP_KEYWORD }, "virtual" to { VIRTUAL_CPP_KEYWORD }, "volatile" to { VOLATILE_KEYWORD },
      "auto" to { AUTO_KEYWORD }, "__auto_type" to { __AUTO_TYPE_KEYWORD }, "break" to { BREAK_KEYWORD },
      "case" to { CASE_KEYWORD }, "char" to { CHAR_KEYWORD }, "continue" to { CONTINUE_KEYWORD },
      "default" to { DEFAULT_KEYWORD }, "do" to { DO_KEYWORD }, "double" to { DOUBLE_KEYWORD }, "else" to { ELSE_KEYWORD },
      "enum" to { ENUM_KEYWORD }, "float" to { FLOAT_KEYWORD }, "for" to { FOR_KEYWORD }, "if" to { IF_KEYWORD },
      "_Noreturn" to { NORETURN_KEYWORD }, "int" to { INT_KEYWORD }, "long" to { LONG_KEYWORD },
      "restrict" to { RESTRICT_KEYWORD }, "_Atomic" to { ATOMIC_KEYWORD }, "return" to { RETURN_KEYWORD },
      "short" to { SHORT_KEYWORD }, "signed" to { SIGNED_KEYWORD }, "typeof" to { TYPEOF_KEYWORD },
      "__typeof__" to { TYPEOF_KEYWORD }, "struct" to { STRUCT_KEYWORD }, "switch" to { SWITCH_KEYWORD },
      "typedef" to { TYPEDEF_KEYWORD }, "unsigned" to { UNSIGNED_KEYWORD }, "void" to { VOID_KEYWORD },
      "while" to { WHILE_KEYWORD }, "_Bool" to { _BOOL_KEYWORD }, "_Complex" to { _COMPLEX_KEYWORD },
      "_Imaginary" to { _IMAGINARY_KEYWORD }, "__real__" to { __REAL__KEYWORD }, "__imag__" to { __IMAG__KEYWORD },
      "__attribute__" to { __ATTRIBUTE_KEYWORD }, "__declspec" to { __DECLSPEC_KEYWORD },
      "__stdcall" to { __STDCALL_KEYWORD }, "__thiscall" to { __THISCALL_KEYWORD }, "__fastcall" to { __FASTCALL_KEYWORD },
      "__cdecl" to { __CDECL_KEYWORD }, "asm" to { __ASM_KEYWORD }, "__asm__" to { __ASM_KEYWORD },
      "_Generic" to { GENERIC_KEYWORD }, "__int128" to { INT128_T_KEYWORD }, "__int8" to { __INT8_KEYWORD },
      "__int16" to { __INT16_KEYWORD }, "__int32" to { __INT32_KEYWORD }, "__int64" to { __INT64_KEYWORD },
      "__wchar_t" to { __WCHAR_T_KEYWORD }, "__forceinline" to { __FORCEINLINE_KEYWORD }, "__null" to { __NULL_KEYWORD },
      "__uuidof" to { __UUIDOF_CPP_KEYWORD }, "__underlying_type" to { UNDERLYING_TYPE_KEYWORD },
      "try" to { TRY_KEYWORD }, "catch" to { CATCH_KEYWORD }, "class" to { CLASS_KEYWORD },
      "private" to { PRIVATE_KEYWORD }, "protected" to { PROTECTED_KEYWORD }, "public" to { PUBLIC_KEYWORD },
      "namespace" to { NAMESPACE_CPP_KEYWORD }, "bool" to { BOOL_CPP_KEYWORD }, "char8_t" to { CHAR8_T_CPP_KEYWORD },
      "char16_t" to { CHAR16_T_CPP_KEYWORD }, "char32_t" to { CHAR32_T_CPP_KEYWORD }, "wchar_t" to { WCHAR_T_CPP_KEYWORD },
      // Alternative spellings of operators
      "and" to { ANDAND }, "and_eq" to { ANDEQ }, "bitand" to { AND }, "bitor" to { OR }, "compl" to { TILDE },
      "not" to { EXCL }, "not_eq" to { EXCLEQ }, "or" to { OROR }, "or_eq" to { OREQ }, "xor" to { XOR },
      "xor_eq" to { XOREQ },
    )
  }
}

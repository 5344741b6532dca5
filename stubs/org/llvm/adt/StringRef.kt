// Working replacement for LLVM's string reference: UTF-8 bytes, without a trailing NUL.
package org.llvm.adt

class StringRef(bytes: ByteArray) {
  /**
   * Drops one trailing zero byte, unlike LLVM's StringRef, which keeps every byte it is given.
   */
  private val bytes = if (bytes.lastOrNull() == 0.toByte()) bytes.copyOf(bytes.size - 1) else bytes

  constructor(string: String) : this(string.toByteArray(Charsets.UTF_8))

  fun size(): Int = bytes.size

  fun startswith(prefix: String): Boolean = toJavaString().startsWith(prefix)

  /** Without the leading characters that are in chars (spaces, tabs and line breaks by default). */
  fun ltrim(chars: StringRef = StringRef(" \t\n\u000b\u000c\r")): StringRef =
    StringRef(toJavaString().trimStart { it in chars.toJavaString() })

  fun toJavaString(): String = String(bytes, Charsets.UTF_8)
}

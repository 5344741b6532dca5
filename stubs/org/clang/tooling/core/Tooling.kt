// Working replacement for clang's tooling ranges and replacements (offsets in UTF-8 bytes).
package org.clang.tooling.core

import org.llvm.adt.StringRef

data class Range(val offset: Int, val length: Int)

class Replacement(val offset: Int, val length: Int, val replacementText: StringRef)

class Replacements(private val replacements: List<Replacement>) : Iterable<Replacement> by replacements {
  fun empty(): Boolean = replacements.isEmpty()
}

// Working replacement for clang's tooling ranges and replacements (offsets and lengths count characters
// of the code's text, as Kotlin string indices do).
package org.clang.tooling.core

import org.llvm.adt.StringRef

data class Range(val offset: Int, val length: Int)

class Replacement(val offset: Int, val length: Int, val replacementText: StringRef)

/**
 * Keeps the given order and any overlaps, unlike clang, whose Replacements is a sorted set that
 * rejects conflicts.
 */
class Replacements(private val replacements: List<Replacement>) : Iterable<Replacement> by replacements {
  fun empty(): Boolean = replacements.isEmpty()
}

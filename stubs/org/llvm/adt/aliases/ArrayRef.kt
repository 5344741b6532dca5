// Working replacement for LLVM's array reference.
package org.llvm.adt.aliases

class ArrayRef<T>(val array: Array<T>, val owned: Boolean) : Iterable<T> by array.asIterable()

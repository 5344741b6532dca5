// Working replacement for the C/C++ file element type.
package com.cpp.psi

import com.cpp.lexer.CppElementType
import fleet.com.intellij.psi.tree.IFileElementType

object CppElementsTypes {
  val FILE: IFileElementType = IFileElementType("FILE")
  val DUMMY_NODE: CppElementType = CppElementType("DUMMY_NODE")
}

// Working replacement for the C/C++ file element type.
package com.cpp.psi

import fleet.com.intellij.psi.tree.IFileElementType

object CppElementsTypes {
  val FILE: IFileElementType = IFileElementType("FILE")
}

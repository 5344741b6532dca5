// Working replacement for the parser contract of the editor's IntelliJ-language bridge.
package fleet.lang.intellij.common

import fleet.com.intellij.lang.PsiBuilder

interface PsiParser {
  fun parse(builder: PsiBuilder)
}

// Plain stand-in for the host's IntelliJ-language frontend: its class-loader cleaner entity and its
// default markup highlighter, which marks nothing.
package fleet.lang.intellij.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import noria.model.components.editor.MarkupData

data class IJLangCleaner(override val eid: EID) : Entity {
  companion object : EntityType<IJLangCleaner>(IJLangCleaner::class, ::IJLangCleaner) {
    val loaderAttr = attribute<ClassLoader>("loader")
  }
}

fun intellijDefaultFrontendMarkupHighlighter(node: SyntaxNode): MarkupData? = null

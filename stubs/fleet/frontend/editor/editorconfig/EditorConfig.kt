// Plain stand-in for the host's editorconfig: spaces and an indent size of 4 unless told otherwise.
package fleet.frontend.editor.editorconfig

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity

data class EditorConfigs(val tabIndent: Boolean = false, val indentSize: Int = 4, val tabWidth: Int = 4) {
  companion object {
    var current = EditorConfigs()
  }
}

fun getEditorConfig(document: DocumentEntity): EditorConfigs = EditorConfigs.current

fun isTabIndent(configs: EditorConfigs, path: FileAddress?): Boolean = configs.tabIndent

fun indentSize(configs: EditorConfigs, path: FileAddress?): Int = configs.indentSize

fun tabWidth(configs: EditorConfigs, path: FileAddress?): Int = configs.tabWidth

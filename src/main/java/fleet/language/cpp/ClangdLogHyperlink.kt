/*
 * Markup for a log link holding an index, drawn with the editor scheme's always-visible link
 * attributes.
 */
package fleet.language.cpp

import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.getEditorScheme

private data class ClangdLogHyperlink(val index: Int) : MarkupData {
  override fun attributesKey(): TextAttributesKey = getEditorScheme().alwaysVisibleLink
}

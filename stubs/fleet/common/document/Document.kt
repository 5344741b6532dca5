// Plain stand-in for the host's documents: a file address, text, timestamp and language id.
package fleet.common.document

import andel.text.Text
import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType

class DocumentEntity(
  val address: FileAddress?,
  var text: Text,
  var timestamp: Long,
  val languageId: LanguageId?,
  val mediaType: MediaType?,
)

/** A snapshot of a document's text. */
class Document(val text: Text)

fun DocumentEntity.asDocument(): Document = Document(text)

fun getLanguageId(document: DocumentEntity): LanguageId? = document.languageId

fun getLocationFileAddress(document: DocumentEntity): FileAddress? = document.address

fun DocumentEntity.getTimestamp(): Long = timestamp

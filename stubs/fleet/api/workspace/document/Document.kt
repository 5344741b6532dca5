// Plain stand-in for the host's document identifiers and versioned edits.
package fleet.api.workspace.document

import andel.operation.Operation

data class LanguageId(val name: String)

data class MediaType(val type: String, val subtype: String) {
  override fun toString(): String = "$type/$subtype"
}

/** An edit of the document version with that timestamp. */
data class VersionedOperation(val timestamp: Long, val operation: Operation)

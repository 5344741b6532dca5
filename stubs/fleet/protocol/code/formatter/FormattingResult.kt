// Plain stand-in for the host's formatting result.
package fleet.protocol.code.formatter

import fleet.api.workspace.document.VersionedOperation

sealed interface FormattingResult {
  data class Success(val operation: VersionedOperation) : FormattingResult
}

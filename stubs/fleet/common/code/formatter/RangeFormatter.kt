// Plain stand-in for the host's range formatter contract.
package fleet.common.code.formatter

import andel.operation.CapturedTextRange
import fleet.common.document.DocumentEntity
import fleet.protocol.code.formatter.FormattingResult

abstract class RangeFormatter {
  abstract fun requiresSmartMode(document: DocumentEntity): Boolean

  abstract suspend fun mayFormatDocument(document: DocumentEntity): Boolean

  abstract suspend fun formatRanges(document: DocumentEntity, ranges: List<CapturedTextRange>): FormattingResult
}

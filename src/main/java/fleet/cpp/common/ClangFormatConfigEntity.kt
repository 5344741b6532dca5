package fleet.cpp.common

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity

/**
 * Ties a directory to the `.clang-format` document in it.
 */
data class ClangFormatConfigEntity(override val eid: EID) : Entity {
  /**
   * Read through configDocumentAttr.
   */
  val configDocument: DocumentEntity by configDocumentAttr

  companion object : EntityType<ClangFormatConfigEntity>(ClangFormatConfigEntity::class, ::ClangFormatConfigEntity) {
    /**
     * Both writers store the directory's own path here, not the path of the .clang-format file.
     */
    val directoryAddressAttr = attribute<FileAddress>("directoryAddress")
    val configDocumentAttr = attribute<DocumentEntity>("configDocument")
  }
}

/**
 * A `.clang-format` configuration that clang-format does not accept; value is its error code.
 */
class ClangFormatException(val value: Int) : Exception("invalid .clang-format configuration (error $value)")

/*
 * A database entity type for document markup that has no fields beyond its entity id, registered
 * through an EntityType companion that also names DocumentMarkupEntity.
 */
package fleet.language.cpp

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType

import fleet.frontend.document.DocumentMarkupEntity

internal data class ClangdLogMarkupEntity(override val eid: EID): DocumentMarkupEntity {
  companion object : EntityType<ClangdLogMarkupEntity>(ClangdLogMarkupEntity::class, ::ClangdLogMarkupEntity, DocumentMarkupEntity)
}

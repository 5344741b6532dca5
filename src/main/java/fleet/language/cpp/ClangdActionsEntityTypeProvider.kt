/*
 * Registers ClangdLogMarkupEntity as the single entity type this provider supplies.
 */
package fleet.language.cpp

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object ClangdActionsEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(ClangdLogMarkupEntity)
  }
}

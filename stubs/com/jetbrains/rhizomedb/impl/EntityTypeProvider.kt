// Plain stand-in for the host's entity type provider contract.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}

// Plain stand-in for the host's project roots, each with the tag of the tool that serves it.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class ProjectRootTag(val label: String)

data class SharedProjectRootEntity(override val eid: EID) : Entity {
  val tag: ProjectRootTag by tagAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val tagAttr = attribute<ProjectRootTag>("tag")
  }
}

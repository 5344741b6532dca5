// Plain stand-in for the host's smart mode problem actions: an action registered by id and title,
// tied to a problem by an entity, performed when the user picks it.
package fleet.plugins.smartMode.frontend.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.common.api.SmartModeProblemDomain
import fleet.util.openmap.SerializableOpenMap
import noria.model.ActionId
import noria.model.PerformScope

enum class Availability {
  SmartModePopup
}

class SmartModeProblemAction(
  val id: ActionId,
  val title: String,
  private val perform: PerformScope.(SerializableOpenMap<SmartModeProblemDomain>) -> Unit,
) {
  fun perform() = PerformScope().perform(SerializableOpenMap())

  override fun toString(): String = "$title (${id.id})"
}

fun registerSmartModeProblemAction(
  scope: ContributionScope,
  id: ActionId,
  title: String,
  perform: PerformScope.(SerializableOpenMap<SmartModeProblemDomain>) -> Unit,
): SmartModeProblemAction = SmartModeProblemAction(id, title, perform).also { scope.contribute(it) }

data class SmartModeProblemActionEntity(override val eid: EID) : Entity {
  val availability: Availability by availabilityAttr
  val order: Int by orderAttr
  val title: String by titleAttr
  val smartModeProblemId: String by smartModeProblemIdAttr
  val action: SmartModeProblemAction by actionAttr

  companion object : EntityType<SmartModeProblemActionEntity>(SmartModeProblemActionEntity::class, ::SmartModeProblemActionEntity) {
    val availabilityAttr = attribute<Availability>("availability")
    val orderAttr = attribute<Int>("order")
    val titleAttr = attribute<String>("title")
    val smartModeProblemIdAttr = attribute<String>("smartModeProblemId")
    val actionAttr = attribute<SmartModeProblemAction>("action")
  }
}

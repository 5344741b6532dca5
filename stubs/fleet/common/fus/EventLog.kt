// Plain stand-in for the host's usage statistics groups.
package fleet.common.fus

import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope

data class EventLogGroup(val id: String, val version: Int)

data class EventLogGroupRegistration(val group: EventLogGroup, val kind: FusApiKind)

fun ContributionScope.eventLogGroup(group: () -> EventLogGroup, kind: FusApiKind) {
  contribute(EventLogGroupRegistration(group(), kind))
}

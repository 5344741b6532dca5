// Plain stand-in for the host's smart mode: ad hoc project configurations per media type.
package fleet.plugins.smartMode.common.api

import fleet.api.workspace.document.MediaType
import fleet.kernel.plugins.ContributionScope

data class AdhocProjectConfiguration(val configuratorId: String, val name: String)

class SmartModeProblemDomain

data class AdhocProjectConfigurator(val mediaType: MediaType, val configuration: () -> AdhocProjectConfiguration)

fun ContributionScope.adhocProjectConfigurator(mediaType: MediaType, configuration: () -> AdhocProjectConfiguration) =
  contribute(AdhocProjectConfigurator(mediaType, configuration))

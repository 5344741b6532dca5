// Plain stand-in for the host's third-party formatter registry.
package fleet.frontend.code.formatter.api

import fleet.common.code.formatter.RangeFormatter
import fleet.kernel.plugins.ContributionScope

data class ThirdPartyFormatter(val name: String, val formatter: RangeFormatter)

fun ContributionScope.registerThirdPartyFormatter(name: String, formatter: RangeFormatter) =
  contribute(ThirdPartyFormatter(name, formatter))

// Plain stand-in for the host's document markup entities and content-based language detectors.
package fleet.frontend.document

import com.jetbrains.rhizomedb.Entity
import fleet.common.document.DocumentEntity
import fleet.frontend.language.DetectedLanguage
import fleet.kernel.plugins.ContributionScope

interface DocumentMarkupEntity : Entity {
  companion object
}

data class LanguageDetector(val priority: Int, val detect: (DocumentEntity) -> DetectedLanguage?)

fun ContributionScope.languageDetector(priority: Int, detect: (DocumentEntity) -> DetectedLanguage?) =
  contribute(LanguageDetector(priority, detect))

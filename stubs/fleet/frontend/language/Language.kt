// Plain stand-in for the host's language registry: media types by file name, and detectors that
// tell a language from a document's content.
package fleet.frontend.language

import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.common.language.FileNameMatcher
import fleet.compose.theme.ThemeKey
import fleet.kernel.plugins.ContributionScope

data class DetectedLanguage(val mediaType: MediaType, val languageId: LanguageId)

data class MediaTypeRegistration(
  val fileNameMatcher: List<FileNameMatcher>,
  val mediaType: MediaType,
  val defaultLanguageId: LanguageId,
  val iconKey: ThemeKey<String>,
  val displayName: String,
  val fallbackExtensions: String,
)

fun ContributionScope.registerMediaType(
  fileNameMatcher: Array<FileNameMatcher>,
  mediaTypeName: MediaType,
  defaultLanguageId: LanguageId,
  iconKey: ThemeKey<String>,
  displayName: String,
  fallbackExtensions: String,
) = contribute(MediaTypeRegistration(fileNameMatcher.toList(), mediaTypeName, defaultLanguageId, iconKey, displayName, fallbackExtensions))

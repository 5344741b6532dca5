/*
 * Maps a detection result to a media type; Unknown carries none.
 */
package fleet.language.cpp

import fleet.frontend.language.DetectedLanguage

internal enum class FoundLanguage(val detectedLanguage: DetectedLanguage?) {
  C(DetectedLanguage(CMediaType, cppLanguageId)),
  Cpp(DetectedLanguage(CppMediaType, cppLanguageId)),
  Unknown(null)
}

// Plain stand-in for the host's file name matchers.
package fleet.common.language

sealed interface FileNameMatcher {
  fun matches(fileName: String): Boolean

  data class Extension(val extension: String) : FileNameMatcher {
    override fun matches(fileName: String) = fileName.substringAfterLast('/').let { it.contains('.') && it.substringAfterLast('.') == extension }
  }
}

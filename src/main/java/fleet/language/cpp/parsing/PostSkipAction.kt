/*
 * Two outcomes, Abort or Continue, with no data or behavior.
 */
package fleet.language.cpp.parsing

enum class PostSkipAction {
  Abort,
  Continue
}

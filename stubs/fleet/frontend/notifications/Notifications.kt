// Plain stand-in for the host's notifications: each is printed and kept.
package fleet.frontend.notifications

object Notifications {
  val shown = mutableListOf<String>()
}

fun showNotification(title: String, message: String) {
  Notifications.shown.add("$title: $message")
  println("notification: $title: $message")
}

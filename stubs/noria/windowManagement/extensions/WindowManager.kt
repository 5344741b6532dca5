// Plain stand-in for the host's window manager: opening an address prints it.
package noria.windowManagement.extensions

class WindowManager

fun windowManager(): WindowManager = WindowManager()

fun WindowManager.openUrl(url: String) = println("open url: $url")

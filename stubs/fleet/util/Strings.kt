// Plain stand-in for the host's string helpers.
package fleet.util

fun String.encodeToByteArrayUtf8(): ByteArray = toByteArray(Charsets.UTF_8)

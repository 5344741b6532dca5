// Plain stand-in for the host's file addresses: a path on this machine.
package fleet.api

import java.io.File

data class FileAddress(val path: String)

fun FileAddress.parent(): FileAddress? = File(path).parent?.let { FileAddress(it) }

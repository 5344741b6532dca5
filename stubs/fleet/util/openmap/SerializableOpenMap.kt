// Plain stand-in for the host's typed open map.
package fleet.util.openmap

class SerializableOpenMap<Domain>(val values: Map<String, Any?> = emptyMap())

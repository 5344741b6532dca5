// Plain stand-in for the host's action ids and the scope an action is performed in.
package noria.model

data class ActionId(val id: String)

class PerformScope

// Plain stand-in for the host's statistics channels.
package fleet.dock.connectors.fus

enum class FusApiKind {
  Main
}

// Plain stand-in for the UI toolkit's composable marker.
package androidx.compose.runtime

annotation class Composable

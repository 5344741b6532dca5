// Plain stand-in for the host's text input: a line showing the text or its placeholder.
package noria.ui.components

import noria.NoriaContext

fun NoriaContext.TextInput(text: String, placeholder: String = "", onChange: (String) -> Unit) {
  line("[${text.ifEmpty { placeholder }}]")
  textInputs.add(onChange)
}

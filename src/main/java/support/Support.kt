package support

import android.widget.EditText

class EditTextHelper(val editText: EditText)

object Strings {
    @JvmStatic
    fun concat(first: String, second: String): String = first + second
}

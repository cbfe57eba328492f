/*
 * A holder that keeps one EditText and adds no behavior of its own.
 */
package support

import android.widget.EditText

class EditTextHelper(val editText: EditText)

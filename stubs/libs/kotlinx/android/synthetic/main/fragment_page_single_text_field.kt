// Stand-in for kotlin-android-extensions' synthetic views of layout fragment_page_single_text_field.
package kotlinx.android.synthetic.main.fragment_page_single_text_field

import android.widget.EditText
import androidx.fragment.app.Fragment
import info.obvobex.formslib.R

val Fragment.edtInput: EditText get() = view!!.findViewById(R.id.edtInput)

// Stand-in for kotlin-android-extensions' synthetic views of layout fragment_page_text.
package kotlinx.android.synthetic.main.fragment_page_text

import android.widget.EditText
import androidx.fragment.app.Fragment
import info.obvobex.formslib.R

val Fragment.edtInput: EditText get() = view!!.findViewById(R.id.edtInput)

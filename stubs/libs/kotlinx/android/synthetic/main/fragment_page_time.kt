// Stand-in for kotlin-android-extensions' synthetic views of layout fragment_page_time.
package kotlinx.android.synthetic.main.fragment_page_time

import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import info.obvobex.formslib.R

val Fragment.progressBar: ProgressBar get() = view!!.findViewById(R.id.progressBar)
val Fragment.txtTime: TextView get() = view!!.findViewById(R.id.txtTime)

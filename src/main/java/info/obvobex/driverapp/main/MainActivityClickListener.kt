/*
 * Adapts a plain Kotlin function to View.OnClickListener, passing each clicked view through.
 */
package info.obvobex.driverapp.main

import android.view.View

class MainActivityClickListener(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) = function(v)
}

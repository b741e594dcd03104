/*
 * Singleton dialog callback whose invocation does nothing with the dialog it receives.
 */
package info.obvobex.driverapp.main

import android.content.DialogInterface

internal object NoOpDialogListener : (DialogInterface) -> Unit {
    override fun invoke(v: DialogInterface) {}
}

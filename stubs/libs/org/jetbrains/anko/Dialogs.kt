// Stand-in for Anko (org.jetbrains.anko): the alert { } builder over android.app.AlertDialog.Builder.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

fun AlertBuilder.okButton(handler: (dialog: DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)

class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    // The write-only getters in this stub throw UnsupportedOperationException, whereas Anko's own
    // no-getter properties throw its AnkoException.
    var titleResource: Int
        get() = throw UnsupportedOperationException("titleResource has no getter")
        set(value) { builder.setTitle(value) }

    var message: CharSequence
        get() = throw UnsupportedOperationException("message has no getter")
        set(value) { builder.setMessage(value) }

    var messageResource: Int
        get() = throw UnsupportedOperationException("messageResource has no getter")
        set(value) { builder.setMessage(value) }

    var isCancelable: Boolean
        get() = throw UnsupportedOperationException("isCancelable has no getter")
        set(value) { builder.setCancelable(value) }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): DialogInterface = builder.show()
}

// Stand-in for Anko (org.jetbrains.anko): dip and longToast on a Context.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.longToast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

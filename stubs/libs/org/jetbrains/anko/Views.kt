// Stand-in for Anko (org.jetbrains.anko): write-only colour and text properties of views.
package org.jetbrains.anko

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

var TextView.textColor: Int
    get() = throw UnsupportedOperationException("textColor has no getter")
    set(value) = setTextColor(value)

var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource has no getter")
    set(value) = setTextColor(ContextCompat.getColor(context, value))

// The property's setter already has this JVM name
@JvmName("setTextColorResourceFun")
fun TextView.setTextColorResource(colorId: Int) {
    textColorResource = colorId
}

var TextView.textResource: Int
    get() = throw UnsupportedOperationException("textResource has no getter")
    set(value) = setText(value)

var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("backgroundColor has no getter")
    set(value) = setBackgroundColor(value)

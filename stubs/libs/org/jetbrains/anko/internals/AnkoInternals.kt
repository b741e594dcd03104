// Stand-in for Anko (org.jetbrains.anko): AnkoInternals.createIntent, each pair put as its own extra type.
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * An unsupported value throws IllegalArgumentException here, whereas Anko throws AnkoException.
 * Char and Short values fall through to the Serializable branch instead of getting their own extra
 * types as in Anko.
 */
object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) intent.putExtras(bundleOf(params))
        return intent
    }
}

/**
 * A Bundle holding each value under its own type. Lists go as Serializable, like Anko's.
 */
internal fun bundleOf(params: Array<out Pair<String, Any?>>): Bundle = Bundle().apply {
    for ((key, value) in params) {
        when (value) {
            null -> putSerializable(key, null)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Double -> putDouble(key, value)
            is Boolean -> putBoolean(key, value)
            is String -> putString(key, value)
            is CharSequence -> putCharSequence(key, value)
            is Bundle -> putBundle(key, value)
            is Parcelable -> putParcelable(key, value)
            is IntArray -> putIntArray(key, value)
            is LongArray -> putLongArray(key, value)
            is FloatArray -> putFloatArray(key, value)
            is DoubleArray -> putDoubleArray(key, value)
            is BooleanArray -> putBooleanArray(key, value)
            is Array<*> -> {
                val type = value.javaClass.componentType!!
                @Suppress("UNCHECKED_CAST")
                when {
                    Parcelable::class.java.isAssignableFrom(type) -> putParcelableArray(key, value as Array<Parcelable>)
                    String::class.java.isAssignableFrom(type) -> putStringArray(key, value as Array<String>)
                    CharSequence::class.java.isAssignableFrom(type) -> putCharSequenceArray(key, value as Array<CharSequence>)
                    else -> putSerializable(key, value)
                }
            }
            is Serializable -> putSerializable(key, value)
            else -> throw IllegalArgumentException("Extra $key has an unsupported type: ${value.javaClass.name}")
        }
    }
}

package info.obvobex.formslib.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import info.obvobex.formslib.R

/**
 * Severity of a damage point, in increasing order.
 */
enum class DamageLevel {
    MINOR, MODERATE, SEVERE;

    /**
     * The level's tint.
     */
    @ColorRes
    fun colorRes(): Int = when (this) {
        MINOR -> R.color.damage_yellow
        MODERATE -> R.color.damage_orange
        SEVERE -> R.color.damage_red
    }
}

/**
 * Circle background of a damage counter of the given [level].
 */
@DrawableRes
internal fun backgroundCircleRes(level: DamageLevel): Int = when (level) {
    DamageLevel.MINOR -> R.drawable.circle_damage_yellow
    DamageLevel.MODERATE -> R.drawable.circle_damage_orange
    DamageLevel.SEVERE -> R.drawable.circle_damage_red
}

/**
 * Converts a [DamageLevel] to the integer representing the level of the damage.
 */
internal fun DamageLevel.toInt() = when(this) {
    DamageLevel.MINOR -> 1
    DamageLevel.MODERATE -> 2
    DamageLevel.SEVERE -> 3
}

/**
 * Converts an integer value to [DamageLevel].
 */
internal fun Int.toDamageLevel() = when(this) {
    // Any value outside 1..3, including 0, falls back to MINOR, so the round trip with toInt is
    // exact only for 1..3.
    1 -> DamageLevel.MINOR
    2 -> DamageLevel.MODERATE
    3 -> DamageLevel.SEVERE
    else -> DamageLevel.MINOR
}

package info.obvobex.formslib.ui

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

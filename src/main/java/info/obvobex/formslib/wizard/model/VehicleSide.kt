/*
 * Four vehicle sides, each with a display name, a resource-name form and an integer code; the
 * string functions map display names back to sides.
 */
package info.obvobex.formslib.wizard.model

enum class VehicleSide {
    LEFT, RIGHT, TOP, FRONT_BACK;

    override fun toString(): String {
        return when (this) {
            LEFT -> "left"
            RIGHT -> "right"
            TOP -> "top"
            FRONT_BACK -> "front-back"
        }
    }

    fun resourceName(): String {
        return when (this) {
            LEFT -> "left"
            RIGHT -> "right"
            TOP -> "top"
            FRONT_BACK -> "front_back"
        }
    }

    fun toInt(): Int {
        // FRONT_BACK keeps this default of 3; the other sides give 0 to 2.
        var value = 3
        when (this) {
            LEFT -> value = 0
            RIGHT -> value = 1
            TOP -> value = 2
            FRONT_BACK -> {}
        }
        return value
    }
}

/**
 * Reads a side from its toString() name ("front-back"), as the damages map keys hold it.
 */
fun String.toVehicleSide(): VehicleSide = VehicleSide.values().first { it.toString() == this }

/**
 * Form of the extension above for Java callers, given its own JVM name because both take one
 * String; an unknown name throws NoSuchElementException from first.
 */
@JvmName("vehicleSideOf")
fun toVehicleSide(side: String): VehicleSide = side.toVehicleSide()

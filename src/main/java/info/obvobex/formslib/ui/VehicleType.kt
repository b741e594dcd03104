package info.obvobex.formslib.ui

/**
 * Kind of vehicle whose sides are inspected; it picks the set of side images.
 */
enum class VehicleType {
    CAR, MOTORCYCLE;

    /**
     * Name part of the side images: "vehicle_<name>_<side>" and "thumb_<name>_<side>".
     */
    fun toVehicleResourceName(): String = when (this) {
        CAR -> "car"
        MOTORCYCLE -> "motorcycle"
    }
}

/**
 * Maps the app's vehicle type number (2 by default) to a [VehicleType]; null for other numbers.
 */
fun Int.toVehicleType(): VehicleType? = when (this) {
    1 -> VehicleType.MOTORCYCLE
    2 -> VehicleType.CAR
    else -> null
}

package info.obvobex.lib.jobs.utils

fun Int.toDurationStr(unitStr: String): String {
    // For 1, the last character of unitStr is dropped: 1.toDurationStr("hours") gives "1 hour",
    // while 3 gives "3 hours".
    return if (this == 1) {
        "$this ${unitStr.toSingle()}"
    } else {
        "$this $unitStr"
    }
}

private fun String.toSingle(): String {
    // Throws on an empty string, because substring(0, -1) is out of range.
    return this.substring(0, this.length - 1)
}

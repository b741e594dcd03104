package info.obvobex.driverapp.utils

import java.security.SecureRandom

object TokenUtils {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    private val random = SecureRandom()

    /**
     * A random token of [length] letters and digits.
     */
    fun generateToken(length: Int): String =
        (1..length).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
}

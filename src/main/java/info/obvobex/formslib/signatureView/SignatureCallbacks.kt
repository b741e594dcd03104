package info.obvobex.formslib.signatureView

/**
 * Told when the user starts and ends a stroke on a [SignatureView].
 */
interface SignatureCallbacks {
    fun onSignatureStarted()

    fun onSignatureFinished()
}

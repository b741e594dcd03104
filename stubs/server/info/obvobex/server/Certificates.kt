// The fleet server's stand-in for tests and the launcher: its self-signed certificate and trust.
package info.obvobex.server

import java.io.File
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.tls.HeldCertificate

/**
 * One certificate for `localhost` per JVM. Its PEM is kept in a system property, so that every
 * class loader (Robolectric's sandboxes too) serves and trusts the same one.
 */
internal object Certificates {
    private const val PEM_PROPERTY = "fleetserver.localhost.pem"
    private val PASSWORD = "changeit".toCharArray()

    val held: HeldCertificate by lazy {
        synchronized(System.getProperties()) {
            System.getProperty(PEM_PROPERTY)?.let { HeldCertificate.decode(it) }
                ?: newCertificate().also {
                    System.setProperty(PEM_PROPERTY, it.certificatePem() + it.privateKeyPkcs8Pem())
                }
        }
    }

    // Fixed dates: Robolectric's clock is not the wall clock
    private fun newCertificate(): HeldCertificate {
        val day = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }
        return HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .validityInterval(day.parse("2020-01-01").time, day.parse("2099-12-31").time)
            .build()
    }

    /** The server side, on the first TLS provider (Conscrypt under Robolectric, else the JDK's) */
    fun serverContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        keys.load(null, null)
        keys.setKeyEntry("localhost", held.keyPair.private, PASSWORD, arrayOf(held.certificate))
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, PASSWORD)
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    /** Writes a PKCS12 trust store holding the certificate (password "changeit") */
    fun writeTrustStore(file: File): File {
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("fleet-server", held.certificate)
        file.parentFile?.mkdirs()
        file.outputStream().use { store.store(it, PASSWORD) }
        return file
    }

    /** Makes this JVM's default trust managers (JDK and Conscrypt alike) trust the certificate */
    fun trust(): File {
        val file = writeTrustStore(File.createTempFile("fleet-server", ".p12").apply { deleteOnExit() })
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return file
    }
}

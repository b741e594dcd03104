// The fleet server's stand-in for tests and the launcher: runs it alone until killed.
package info.obvobex.server

import java.io.File

/**
 * Arguments, or the system properties fleet.port and fleet.data: [port, default a free one] [data
 * file, default stubs/server/data.json]. Writes the certificate to trust to target/fleet-server/
 * (PEM, and a PKCS12 trust store, password changeit).
 */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("fleet.port"))?.toInt() ?: 0
    val data = args.getOrNull(1) ?: System.getProperty("fleet.data") ?: FleetServer.DATA_FILE
    val server = FleetServer(File(data)).start(port)
    val dir = File("target/fleet-server").absoluteFile
    val store = Certificates.writeTrustStore(File(dir, "truststore.p12"))
    File(dir, "localhost.pem").writeText(Certificates.held.certificatePem())
    println("Fleet server stand-in at ${server.url} (the app's server setting: ${server.host})")
    println("Certificate: ${File(dir, "localhost.pem")}")
    println("Trust it in another JVM: -Djavax.net.ssl.trustStore=$store -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12")
    server.accounts.forEach {
        println("Account: client ${it["client"].asString}, user ${it["username"].asString}, password ${it["password"].asString}, token ${it["token"]}")
    }
    Thread.currentThread().join()
}

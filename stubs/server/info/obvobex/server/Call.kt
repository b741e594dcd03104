// The fleet server's stand-in for tests and the launcher: one request and its reply.
package info.obvobex.server

import com.google.gson.JsonElement
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/**
 * A request read whole (query, form body, cookies) and the reply built for it; [send] writes it.
 */
internal class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val rawQuery: String? = exchange.requestURI.rawQuery
    val query: Map<String, String> = decodePairs(rawQuery)
    val form: Map<String, String> =
        if (method == "POST") decodePairs(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
    val cookies: Map<String, String> = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(";") }
        .mapNotNull { part -> part.split("=", limit = 2).takeIf { it.size == 2 } }
        .associate { it[0].trim() to it[1].trim() }

    private var status = 200
    private var type = "application/json; charset=utf-8"
    private var body = ""

    /** A form field, or else a query parameter */
    fun param(name: String): String? = form[name] ?: query[name]

    fun reply(code: Int, json: JsonElement) {
        status = code
        body = json.toString()
    }

    fun text(code: Int, text: String) {
        status = code
        type = "text/plain; charset=utf-8"
        body = text
    }

    fun setCookie(value: String) {
        exchange.responseHeaders.add("Set-Cookie", value)
    }

    fun send() {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun decodePairs(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            decode(pair[0]) to decode(pair.getOrElse(1) { "" })
        }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}

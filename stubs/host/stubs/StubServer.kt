// Stand-in servers for the ones the app calls and that cannot be had here. Each serves HTTPS on port
// 443 of the loopback address that stubs/data/hosts gives its host name, with the certificate that
// tools/generate.sh makes, and answers from the data it holds.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

abstract class StubServer(hostName: String) {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getByName(hostName), 443), 0)

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        File(System.getProperty("stubs.dir"), "../target/stubs/server.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val (code, body) = try {
                answer(exchange)
            } catch (e: Exception) {
                500 to """{"message":"${e.message}"}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    protected abstract fun answer(exchange: HttpExchange): Pair<Int, String>

    protected fun query(exchange: HttpExchange) = (exchange.requestURI.rawQuery ?: "").split("&").associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    fun stop() = server.stop(0)

    companion object {
        val gson = Gson()

        fun data(name: String): JsonObject = gson.fromJson(File(System.getProperty("stubs.dir"), "data/$name").readText(), JsonObject::class.java)
    }
}

/**
 * The subscription server: GET /api/v1/services/{service}/subscription/v2/{token} answers with the
 * account's node list, or {"message": …} for an unknown account. accounts maps "service/token" to
 * the account.
 */
class SubscriptionServer(var accounts: JsonObject = data("subscription.json")) : StubServer("api.subscription.example") {
    override fun answer(exchange: HttpExchange): Pair<Int, String> {
        val match = Regex("/api/v1/services/([^/]+)/subscription/v2/([^/]+)").matchEntire(exchange.requestURI.path)
            ?: return 404 to """{"message":"Not found"}"""
        val account = accounts.get("${match.groupValues[1]}/${match.groupValues[2]}")
            ?: return 404 to """{"message":"Subscription not found"}"""
        return 200 to gson.toJson(account)
    }
}

/**
 * The DNS-over-HTTPS server: GET /dns-query?name=…&type=TXT answers in the DNS JSON form, with the
 * text of each TXT record of that name in Answer[].data; an unknown name gets NXDOMAIN.
 */
class DnsServer(var records: JsonObject = data("dns.json")) : StubServer("cloudflare-dns.com") {
    override fun answer(exchange: HttpExchange): Pair<Int, String> {
        val query = query(exchange)
        val name = query["name"]?.trimEnd('.') ?: return 400 to """{"Status":1}"""
        val texts = records.getAsJsonArray(name)
        val json = JsonObject()
        json.addProperty("Status", if (texts == null) 3 else 0)
        // The Question always gives type 16, whatever type was asked, and only type=TXT gets an
        // Answer, whereas Cloudflare answers the type the query names.
        json.add("Question", gson.toJsonTree(listOf(mapOf("name" to "$name.", "type" to 16))))
        if (texts != null && query["type"].equals("TXT", true)) {
            // data holds the record text as it is, whereas Cloudflare's JSON answer wraps TXT data
            // in double quotes.
            json.add("Answer", gson.toJsonTree(texts.map { mapOf("name" to "$name.", "type" to 16, "TTL" to 300, "data" to it.asString) }))
        }
        return 200 to gson.toJson(json)
    }
}

/**
 * The stand-in servers of one run, started on first use with the data in stubs/data; and the nodes
 * that data names, for the delay test: Tokyo 1 and Singapore 1 answer 200 over http, Frankfurt 1
 * takes the connection and never answers.
 */
object Servers {
    val subscription by lazy { SubscriptionServer() }
    val dns by lazy { DnsServer() }
    private val nodes by lazy {
        val localhost = InetAddress.getByName("localhost")
        for (port in listOf(18080, 18081)) HttpServer.create(InetSocketAddress(localhost, port), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        ServerSocket(18082, 50, localhost)
    }

    fun start() {
        subscription.accounts = StubServer.data("subscription.json")
        dns.records = StubServer.data("dns.json")
        nodes
    }
}

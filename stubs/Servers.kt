/*
 * Stand-in for the two outside servers that the app asks, started in-process by the tests and the
 * start: the local parent portal (http://local.parent-portal.example/getinfo.php) and the
 * order-status service (https://update.orderstatus.example/ws/REST.handler). Both answer from a
 * data file laid out as stubs/orders.txt shows. stubs/hosts and the build's trust store
 * (target/stub.p12, which also holds this server's key) point the host names here.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Servers {
    @Volatile private var device = ""
    @Volatile private var orders = mapOf<String, List<String>>()
    private var started = false

    /** Reads the data file; the first call also starts both servers. */
    @Synchronized fun start(data: String) {
        val lines = File(data).readLines()
        device = lines.firstOrNull { it.startsWith("device") }?.removePrefix("device")?.trim() ?: ""
        orders = lines.filter { it.startsWith("order ") }.map { it.removePrefix("order ").split(",") }.associateBy { it[0] }
        if (started) return
        started = true
        HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply {
            createContext("/getinfo.php") { answer(it, device) }
            start()
        }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            createContext("/ws/REST.handler") { answer(it, orderStatus(query(it))) }
            start()
        }
    }

    private fun orderStatus(query: Map<String, String>): String {
        val id = query["transactionID"] ?: ""
        val order = orders[id]
        val json = JSONObject().put("transactionID", id)
        when {
            query["m"] != "GetOrderStatus" -> json.put("status", "error").put("message", "unknown method: " + query["m"])
            order == null -> json.put("status", "error").put("message", "unknown transaction: $id")
            else -> json.put("status", "ok").put("message", "").put("MAC", order[1]).put("trackingnum", order[2])
                .put("delivereddate", if (order[3].isEmpty()) JSONObject.NULL else order[3])
        }
        return json.toString()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun answer(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

// Stand-in for the online UPC lookup service, which can't be reached here. It serves
// GET <any path>?upc=CODE or ?ean=CODE from the data file stubs/products.json, answering in the
// service's JSON ({"code": "OK", "total": n, "items": [...]}, an empty "items" for an unknown
// code), and serves the image files of stubs/images/ under /images/, whose full addresses it
// writes into each item's "images". The app is pointed at it with the system property
// upc.lookup.url (see README); tests and the README's runner start it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

object UpcLookupStub {

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns it. */
    fun start(dir: File = File("stubs"), port: Int = 0): HttpServer {
        val products = JSONObject(File(dir, "products.json").readText()).getJSONArray("items")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/images/") { exchange ->
            val file = File(dir, "images/" + exchange.requestURI.path.substringAfterLast('/'))
            val body = if (file.isFile) file.readBytes() else ByteArray(0)
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split('&').associate {
                it.substringBefore('=') to it.substringAfter('=', "")
            }
            val code = query["upc"] ?: query["ean"]
            val items = JSONArray()
            for (i in 0 until products.length()) {
                val item = JSONObject(products.getJSONObject(i).toString())
                if (code != null && (item.optString("ean") == code || item.optString("upc") == code)) {
                    val names = item.optJSONArray("images") ?: JSONArray()
                    item.put("images", JSONArray((0 until names.length()).map { "$base/images/${names.getString(it)}" }))
                    items.put(item)
                }
            }
            val status = if (code == null) 400 else 200
            val body = JSONObject().put("code", if (code == null) "INVALID_QUERY" else "OK")
                .put("total", items.length()).put("items", items).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}

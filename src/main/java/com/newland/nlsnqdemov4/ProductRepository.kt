/*
 * Turns a scanned barcode into a ProdItem by checking the local database first and falling back to
 * an HTTP lookup. lookupBlocking strips the input to digits and returns a cached row if one
 * exists. Otherwise it queries the lookup service only when an internet-capable network is active,
 * and parses the first returned item. A successful result is stored through saveToLocal, which
 * skips caching when StorageUtils reports low space and otherwise downloads and processes the
 * first image. All network I/O blocks the calling thread.
 */
package com.newland.nlsnqdemov4

import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ProductRepository(
    private val context: Context,
    // The system property "upc.lookup.url" points the lookup at another server, such as the local
    // stand-in in stubs/; without it the real service is used.
    private val baseUrl: String = System.getProperty("upc.lookup.url") ?: "https://api.upcitemdb.com/prod/trial/lookup"
) {
    /**
     * Local cache that lookupBlocking reads before going online and saveToLocal writes after a
     * successful lookup.
     */
    private val dbHelper = LocalDatabaseHelper(context)

    /**
     * Returns false when there is no active network or its capabilities can't be read; it only
     * checks that the network declares the internet capability.
     */
    private fun isInternetAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun lookupBlocking(raw: String): ProdItem? {
        // Every non-digit is dropped, so "0-12345 67890-5" becomes "012345678905"; input with no
        // digits returns null before the cache or network is touched.
        val code = raw.filter { it.isDigit() }
        if (code.isEmpty()) return null

        // 1. Try Local Cache first
        val cached = dbHelper.getProduct(code)
        // A cache hit returns without any network call, so this method never refreshes a cached
        // entry.
        if (cached != null) return cached

        // 2. Check Internet
        if (!isInternetAvailable()) return null

        // A 12-digit code is sent as the upc parameter and any other length as ean, e.g. 13 digits
        // gives "?ean=<code>".
        val paramKey = if (code.length == 12) "upc" else "ean"
        val conn = (URL("$baseUrl?$paramKey=$code").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Both timeouts are in milliseconds, so a stalled connect or read fails after 7
            // seconds and lands in the catch below.
            connectTimeout = 7000
            readTimeout = 7000
        }

        val item = try {
            val responseCode = conn.responseCode
            // A non-2xx response is read from the error stream so its body can be logged; any
            // exception while connecting, reading or parsing is logged and yields null.
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            val body = stream.bufferedReader().use(BufferedReader::readText)
            if (responseCode in 200..299) {
                parseResponse(body)
            } else {
                Log.w("ProductRepository", "HTTP $responseCode: $body")
                null
            }
        } catch (e: Exception) {
            Log.e("ProductRepository", "Error lookup online", e)
            null
        } finally {
            // Runs on every path, including parse failures, so the connection is released before
            // the result is cached.
            conn.disconnect()
        }

        // Only a parsed item is cached; null results leave the database untouched, so the next
        // scan of that code goes online again.
        if (item != null) saveToLocal(code, item)
        return item
    }

    private fun saveToLocal(barcode: String, item: ProdItem) {
        if (!StorageUtils.isDiskSpaceSafe(context)) {
            Log.w("ProductRepository", "Low disk space, skipping cache for $barcode")
            return
        }
        // The lowest price is preferred, then the highest, then 0.0, and the value is clamped:
        // 150000.0 becomes 99999.99 and -5.0 becomes 0.0.
        val price = item.lowestRecordedPrice ?: item.highestRecordedPrice ?: 0.0
        val safePrice = price.coerceIn(0.0, 99999.99)
        val title = item.title ?: "No description"
        
        // Only the first image URL is used; a missing or empty list, or a failed download, stores
        // null image bytes.
        val imgUrl = item.images?.firstOrNull()
        val imgBytes = imgUrl?.let { downloadAndProcessImage(it) }

        dbHelper.insertProduct(barcode, title, safePrice, imgBytes)
    }

    private fun downloadAndProcessImage(url: String): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // The stream is closed and the connection released, whether or not the download works.
            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            // BitmapFactory.decodeStream returns null for data it can't decode, in which case null
            // is returned without processing.
            bitmap?.let { ImageUtils.processImage(it) }
        } catch (e: Exception) {
            Log.e("ProductRepository", "Error downloading image: $url", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Only the first element of "items" is used; a missing or empty array returns null. Blank
     * strings become null, and prices that are missing or not numbers arrive from optDouble as NaN
     * and become null.
     */
    private fun parseResponse(json: String): ProdItem? {
        val root = JSONObject(json)
        val items = root.optJSONArray("items") ?: return null
        if (items.length() == 0) return null
        val item = items.getJSONObject(0)

        return ProdItem(
            ean = item.optString("ean").takeIf { s -> s.isNotBlank() },
            title = item.optString("title").takeIf { s -> s.isNotBlank() },
            upc = item.optString("upc").takeIf { s -> s.isNotBlank() },
            brand = item.optString("brand").takeIf { s -> s.isNotBlank() },
            description = item.optString("description").takeIf { s -> s.isNotBlank() },
            model = item.optString("model").takeIf { s -> s.isNotBlank() },
            category = item.optString("category").takeIf { s -> s.isNotBlank() },
            lowestRecordedPrice = item.optDouble("lowest_recorded_price").takeIf { d -> !d.isNaN() },
            highestRecordedPrice = item.optDouble("highest_recorded_price").takeIf { d -> !d.isNaN() },
            images = item.optJSONArray("images")?.toStringList()
        )
    }
}

// ─────────────────────────────────────────────────────────────────
// JSON helper
// ─────────────────────────────────────────────────────────────────

private fun JSONArray.toStringList(): List<String> =
    (0 until length()).map { optString(it) }

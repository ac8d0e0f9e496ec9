/*
 * Sends the three backend requests over one shared OkHttp client and parses each reply as a JSON
 * object. Every request goes through call, which runs the blocking execute on the IO dispatcher.
 * It posts JSON when a body is given and turns any non-2xx status into an IOException naming the
 * path.
 */
package com.caltavia.tv.landscape.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

object ApiService {

    private val client = OkHttpClient()

    suspend fun requestPairingCode(latitude: Double?, longitude: Double?) =
        call("/api/pairing-codes", JSONObject(mapOf("latitude" to latitude, "longitude" to longitude)))

    suspend fun checkPairingCode(code: String) = call("/api/pairing-codes/$code")

    suspend fun getPlaylist(screenId: Int) = call("/api/screens/$screenId/playlist")

    private suspend fun call(path: String, body: JSONObject? = null) = withContext(Dispatchers.IO) {
        // The base URL is read from the api.url system property on every call, so tests can
        // repoint it at runtime.
        val request = Request.Builder().url(System.getProperty("api.url", "http://127.0.0.1:18080") + path)
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        client.newCall(request.build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $path")
            JSONObject(it.body!!.string())
        }
    }
}

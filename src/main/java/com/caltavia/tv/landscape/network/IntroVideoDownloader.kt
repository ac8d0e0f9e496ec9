/*
 * Downloads a video from a URL into the app's private files directory once, and on later calls
 * returns that file without using the network. The single suspend method runs on the IO
 * dispatcher. It streams the response body into a ".tmp" sibling file, then renames that file to
 * the final name, so an interrupted download leaves only the temporary file. Each failure path
 * logs the problem and yields null.
 */
package com.caltavia.tv.landscape.network

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import java.io.File

object IntroVideoDownloader {

    /**
     * One client with default settings is shared by every call.
     */
    private val client = OkHttpClient()
    private const val TAG = "IntroVideoDownloader"

    suspend fun cacheIntroVideo(
        context: Context,
        videoUrl: String,
        fileName: String = "vypa_boot_video.mp4"
    ): File? = withContext(Dispatchers.IO) {

        try {
            val outFile = File(context.filesDir, fileName)

            Log.d(TAG, "📁 Cache directory: ${context.filesDir.absolutePath}")

            // A zero-byte file counts as missing and is downloaded again; any non-empty file is
            // accepted as-is, so a new videoUrl with the same fileName still returns the old
            // video.
            if (outFile.exists() && outFile.length() > 0) {
                Log.d(TAG, "✅ Intro video already cached at: ${outFile.absolutePath}")
                Log.d(TAG, "📦 Cached file size: ${outFile.length()} bytes")
                return@withContext outFile
            }

            Log.d(TAG, "\u2b07\ufe0f Downloading intro video from: $videoUrl")

            val request = Request.Builder().url(videoUrl).build()

            // execute() blocks, which the IO dispatcher allows, and use closes the response on
            // every return path.
            client.newCall(request).execute().use { response ->

                Log.d(TAG, "🌐 HTTP Response code: ${response.code}")

                // Any non-2xx code, for example 404, returns null.
                if (!response.isSuccessful) {
                    Log.e(TAG, "❌ Failed to download file: ${response.code}")
                    return@withContext null
                }

                val body = response.body ?: run {
                    Log.e(TAG, "❌ Response body is null")
                    return@withContext null
                }

                // Download into a temporary file first, then move it into place
                val tempFile = File(context.filesDir, "$fileName.tmp")
                Log.d(TAG, "📝 Writing to temporary file: ${tempFile.absolutePath}")

                try {
                    // File.sink() truncates, so a partial ".tmp" from an earlier failure is
                    // overwritten.
                    tempFile.sink().buffer().use { sink ->
                        sink.writeAll(body.source())
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error writing temp file: ${e.localizedMessage}")
                    return@withContext null
                }

                Log.d(TAG, "🔁 Renaming temp file → final file: ${outFile.absolutePath}")
                // renameTo signals failure by returning false rather than throwing, so the result
                // must be checked here.
                if (!tempFile.renameTo(outFile)) {
                    Log.e(TAG, "❌ Failed to rename temp file")
                    return@withContext null
                }

                Log.d(TAG, "🎉 Intro video cached successfully!")
                Log.d(TAG, "📦 Cached file size: ${outFile.length()} bytes")

                return@withContext outFile
            }

        } catch (e: Exception) {
            // Catches errors from the whole call, such as a malformed URL rejected by url() or a
            // network IOException.
            Log.e(TAG, "💥 Exception during download: ${e.localizedMessage ?: "Unknown"}")
            e.printStackTrace()
            null
        }
    }
}

package com.caltavia.tv.landscape.data

import android.content.Context
import com.caltavia.tv.landscape.network.ApiService
import com.caltavia.tv.landscape.network.LocationHelper
import java.io.IOException

class ScreenRepository(
    private val context: Context,
    private val api: ApiService,
    private val screenDao: ScreenDao,
    private val playlistItemDao: PlaylistItemDao
) {
    val localScreen = screenDao.getScreen()

    /** A new pairing code and its lifetime in seconds. */
    suspend fun requestPairingCode(): Pair<String, Int> {
        val location = LocationHelper.getCurrentLocation(context)
        val json = api.requestPairingCode(location?.first, location?.second)
        return json.getString("code") to json.getInt("expiresIn")
    }

    /** Saves and returns the screen once the code is paired, else null. */
    suspend fun checkPairingCode(code: String): Screen? {
        val json = api.checkPairingCode(code).optJSONObject("screen") ?: return null
        return Screen(json.getInt("id"), json.getString("name")).also { screenDao.saveScreen(it) }
    }

    /** The playlist fetched and stored, or the stored one when the backend can't be reached. */
    suspend fun getPlaylist(screenId: Int) = try {
        val items = api.getPlaylist(screenId).getJSONArray("items")
        List(items.length()) {
            with(items.getJSONObject(it)) {
                PlaylistItem(screenId, getInt("id"), getString("title"), getString("contentType"),
                    getString("fileUrl"), getInt("sequence"))
            }
        }.also { playlistItemDao.replaceItems(screenId, it) }
    } catch (e: IOException) {
        playlistItemDao.getItems(screenId).ifEmpty { throw e }
    }
}

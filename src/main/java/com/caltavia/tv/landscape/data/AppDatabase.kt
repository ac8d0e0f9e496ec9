/*
 * Keeps the paired screen and its playlist in a Room database, with ScreenRepository in front of
 * the backend. Pairing saves the screen the backend returns, and localScreen then emits it as a
 * Flow. The playlist is fetched per screen and written over that screen's stored rows in one
 * transaction. Those rows are read back when a later fetch fails with an IOException. AppDatabase
 * hands out one shared instance.
 */
package com.caltavia.tv.landscape.data

import android.content.Context
import androidx.room.*
import com.caltavia.tv.landscape.network.ApiService
import com.caltavia.tv.landscape.network.LocationHelper
import kotlinx.coroutines.flow.Flow
import java.io.IOException

@Entity
data class Screen(@PrimaryKey val id: Int, val name: String)

/** Stored per screen; localPath is the cached file. */
@Entity(primaryKeys = ["screenId", "id"])
data class PlaylistItemUI(
    val id: Int, val title: String, val contentType: String, val fileUrl: String, val sequence: Int,
    val localPath: String?, val screenId: Int = 0
)

@Dao
interface ScreenDao {
    /**
     * Emits null while no screen is stored, and emits again whenever the table changes;
     * PairingViewModel treats any stored row as being paired.
     */
    @Query("SELECT * FROM Screen LIMIT 1")
    fun getScreen(): Flow<Screen?>

    /**
     * REPLACE lets a repeat pairing with the same id overwrite the stored name instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveScreen(screen: Screen)
}

@Dao
interface PlaylistItemDao {
    @Query("SELECT * FROM PlaylistItemUI WHERE screenId = :screenId")
    suspend fun getItems(screenId: Int): List<PlaylistItemUI>

    @Query("DELETE FROM PlaylistItemUI WHERE screenId = :screenId")
    suspend fun deleteItems(screenId: Int)

    /**
     * A plain insert throws on a (screenId, id) pair already stored, so replaceItems clears the
     * screen's rows first.
     */
    @Insert
    suspend fun insertItems(items: List<PlaylistItemUI>)

    /**
     * Deleting and inserting in one transaction means readers never see the playlist half
     * replaced, and a failed insert rolls back to the old rows.
     */
    @Transaction
    suspend fun replaceItems(screenId: Int, items: List<PlaylistItemUI>) {
        deleteItems(screenId)
        insertItems(items)
    }
}

@Database(entities = [Screen::class, PlaylistItemUI::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun screenDao(): ScreenDao
    abstract fun playlistItemDao(): PlaylistItemDao

    companion object {
        private var instance: AppDatabase? = null

        /**
         * Synchronized so two first callers can't each build a database; later calls return the
         * cached instance and ignore the context they pass.
         */
        @Synchronized
        fun getDatabase(context: Context) = instance ?: Room
            .databaseBuilder(context.applicationContext, AppDatabase::class.java, "landscape.db")
            .build().also { instance = it }
    }
}

class ScreenRepository(
    private val context: Context,
    private val api: ApiService,
    private val screenDao: ScreenDao,
    private val playlistItemDao: PlaylistItemDao
) {
    val localScreen = screenDao.getScreen()

    /**
     * Returns the code and its lifetime in seconds; when LocationHelper yields no location, both
     * coordinates are passed as null.
     */
    suspend fun requestPairingCode(): Pair<String, Int> {
        val location = LocationHelper.getCurrentLocation(context)
        val json = api.requestPairingCode(location?.first, location?.second)
        return json.getString("code") to json.getInt("expiresIn")
    }

    /**
     * A reply without a screen object means the code isn't paired yet and gives null; a paired
     * reply is saved, which makes localScreen emit it.
     */
    suspend fun checkPairingCode(code: String): Screen? {
        val json = api.checkPairingCode(code).optJSONObject("screen") ?: return null
        return Screen(json.getInt("id"), json.getString("name")).also { screenDao.saveScreen(it) }
    }

    /** The playlist fetched and stored, or the stored one when the backend can't be reached. */
    suspend fun getPlaylist(screenId: Int) = try {
        val items = api.getPlaylist(screenId).getJSONArray("items")
        List(items.length()) {
            with(items.getJSONObject(it)) {
                // Rows are built and stored with localPath null; ScreenViewModel fills it in on
                // the returned copies only.
                PlaylistItemUI(getInt("id"), getString("title"), getString("contentType"), getString("fileUrl"),
                    getInt("sequence"), null, screenId)
            }
        }.also { playlistItemDao.replaceItems(screenId, it) }
    } catch (e: IOException) {
        // With nothing stored for this screen, the IOException is rethrown, so an empty offline
        // cache reads as an error rather than an empty playlist.
        playlistItemDao.getItems(screenId).ifEmpty { throw e }
    }
}

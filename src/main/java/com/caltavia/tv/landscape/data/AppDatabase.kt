package com.caltavia.tv.landscape.data

import android.content.Context
import androidx.room.*
import kotlinx.coroutines.flow.Flow

@Entity
data class Screen(@PrimaryKey val id: Int, val name: String)

@Entity(primaryKeys = ["screenId", "id"])
data class PlaylistItem(
    val screenId: Int, val id: Int, val title: String, val contentType: String, val fileUrl: String, val sequence: Int
)

data class PlaylistItemUI(
    val id: Int, val title: String, val contentType: String, val fileUrl: String, val sequence: Int,
    val localPath: String?
)

@Dao
interface ScreenDao {
    @Query("SELECT * FROM Screen LIMIT 1")
    fun getScreen(): Flow<Screen?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveScreen(screen: Screen)
}

@Dao
interface PlaylistItemDao {
    @Query("SELECT * FROM PlaylistItem WHERE screenId = :screenId ORDER BY sequence")
    suspend fun getItems(screenId: Int): List<PlaylistItem>

    @Query("DELETE FROM PlaylistItem WHERE screenId = :screenId")
    suspend fun deleteItems(screenId: Int)

    @Insert
    suspend fun insertItems(items: List<PlaylistItem>)

    @Transaction
    suspend fun replaceItems(screenId: Int, items: List<PlaylistItem>) {
        deleteItems(screenId)
        insertItems(items)
    }
}

@Database(entities = [Screen::class, PlaylistItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun screenDao(): ScreenDao
    abstract fun playlistItemDao(): PlaylistItemDao

    companion object {
        private var instance: AppDatabase? = null

        @Synchronized
        fun getDatabase(context: Context) = instance ?: Room
            .databaseBuilder(context.applicationContext, AppDatabase::class.java, "landscape.db")
            .build().also { instance = it }
    }
}

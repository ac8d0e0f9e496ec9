/*
 * Robolectric tests drive the app from end to end. StartupTest launches MainActivity against
 * whatever api.url points at. PairingAndPlaylistTest points it at a MockWebServer and builds the
 * ViewModels over an in-memory database. Real I/O runs on Dispatchers.IO, so waitFor alternates
 * advancing the paused main looper with short real sleeps. MockWebServer answers in the order
 * replies were enqueued, so each test enqueues exactly the replies its calls consume.
 */
package com.caltavia.tv.landscape

import android.net.Uri
import android.os.Looper
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.view.allViews
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.caltavia.tv.landscape.data.*
import com.caltavia.tv.landscape.network.ApiService
import com.caltavia.tv.landscape.viewmodel.*
import kotlinx.coroutines.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun introVideoThenPairingCodeFromBackend() {
        ShadowBuild.setFingerprint("generic") // an emulator: no Play services or IP lookup
        // The I/O threads are held, so the intro download waits while the spinner is seen.
        val ioGate = CountDownLatch(1)
        // 64 matches the default thread limit of Dispatchers.IO on machines with up to 64 cores,
        // so every IO thread stays blocked until the latch opens.
        repeat(64) { CoroutineScope(Dispatchers.IO).launch { ioGate.await() } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The spinner is found by its progress semantics, because CircularProgressIndicator has no
        // text.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        ioGate.countDown()

        val videos = { activity.window.decorView.allViews.filterIsInstance<VideoView>() }
        // Waits up to 10 seconds of wall time for the intro VideoView to appear.
        compose.waitUntil(10_000) { videos().any() }
        // Robolectric plays no media, so the test fires the completion listener itself to end the
        // intro.
        shadowOf(videos().first()).onCompletionListener.onCompletion(null)
        val code = ViewModelProvider(activity)[PairingViewModel::class.java].pairingCode
        waitFor { code.value.isNotEmpty() }
        compose.onNodeWithText(code.value).assertExists()
        // A freshly issued code must not be paired yet.
        assertFalse(runBlocking { ApiService.checkPairingCode(code.value) }.getBoolean("paired"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PairingAndPlaylistTest {
    private val server = MockWebServer()
    /**
     * The earlier api.url is kept so tearDown can restore it, or clear it if none was set.
     */
    private val backendUrl = System.getProperty("api.url")
    private val context = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val repository = ScreenRepository(context, ApiService, db.screenDao(), db.playlistItemDao())

    init {
        ShadowBuild.setFingerprint("generic")
        // Set in init, before any test body runs; the trailing slash is dropped because every path
        // starts with one.
        System.setProperty("api.url", server.url("").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        backendUrl?.let { System.setProperty("api.url", it) } ?: System.clearProperty("api.url")
        server.shutdown()
    }

    @Test
    fun codeRequestedAgainOnRetryIsPairedAndSaved() {
        // One 500 makes the first code request fail, leaving the ViewModel with an error message.
        reply(500)
        val pairing = PairingViewModel(repository)
        waitFor { pairing.errorMessage.value != null }
        // Three replies for the retry: a new code, then the check at second 5 unpaired, then the
        // check at second 10 paired.
        reply(200, """{"code":"483920","expiresIn":300}""", """{"paired":false}""",
            """{"paired":true,"screen":{"id":7,"name":"Lobby"}}""")
        pairing.resetPairing()
        waitFor { pairing.isPaired.value && pairing.localScreen.value == Screen(7, "Lobby") }
        assertEquals(null to "483920", pairing.errorMessage.value to pairing.pairingCode.value)
        // 300 seconds minus the 10 that had passed.
        assertEquals(290, pairing.remainingTime.value) // paired at the second check
        // The first request taken is the failed one, and the second is the retried code request
        // carrying the location body.
        server.takeRequest()
        assertEquals("""{"latitude":6.5244,"longitude":3.3792}""", server.takeRequest().body.readUtf8())
    }

    @Test
    fun playlistIsCachedInSequenceAndStillPlaysWithBackendGone() {
        // The first ScreenViewModel gets an empty items list, which yields the message rather than
        // an error.
        reply(200, """{"items":[]}""")
        val empty = pairedScreen()
        waitFor { empty.playlistMessage.value == "No content assigned to this screen" }

        // Items arrive out of sequence to prove sorting. The next two replies are used by caching
        // in sorted order: A's URL gets the body video, and B's gets a 404, which leaves B
        // uncached.
        reply(200, """{"items":[{"id":2,"title":"B","contentType":"image","fileUrl":"${server.url("/b")}","sequence":2},
            {"id":1,"title":"A","contentType":"video","fileUrl":"${server.url("/a")}","sequence":1}]}""", "video")
        reply(404)
        val screen = pairedScreen()
        waitFor { screen.readyToPlay.value }
        val items = screen.playlistItems.value
        assertEquals(listOf("A", "B"), items.map { it.title })
        assertEquals("video", File(Uri.parse(items[0].localPath).path!!).readText())
        assertNull(items[1].localPath)

        // With the server gone, getPlaylist hits an IOException and falls back to the rows stored
        // by the previous load.
        server.shutdown()
        val offline = pairedScreen()
        waitFor { offline.readyToPlay.value }
        assertEquals(items, offline.playlistItems.value)
    }

    // Saved earlier, so no code is requested.
    private fun pairedScreen(): ScreenViewModel {
        // Saving first makes PairingViewModel's localScreen non-null at once, which starts the
        // playlist load.
        runBlocking { db.screenDao().saveScreen(Screen(7, "Lobby")) }
        return ScreenViewModel(context, repository, PairingViewModel(repository))
    }

    /**
     * With no bodies, one empty reply is still enqueued, so reply(404) queues exactly one
     * response.
     */
    private fun reply(status: Int, vararg bodies: String) =
        bodies.ifEmpty { arrayOf("") }.forEach { server.enqueue(MockResponse().setResponseCode(status).setBody(it)) }
}

// Idles the main looper half a second a step, while I/O runs in real time.
fun waitFor(condition: () -> Boolean) {
    // 400 steps of half a second give up to 200 seconds of looper time, with about 4 seconds of
    // real sleep, before failing.
    repeat(400) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(10)
    }
    fail("Condition not met")
}

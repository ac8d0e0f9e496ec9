/*
 * Decides what the TV shows. It builds one repository that both a pairing view model and a screen
 * view model share, then plays a cached intro video once. After that it shows a loading spinner,
 * an error with retry, a pairing code, or the player. The intro gate comes first and returns
 * early, so no pairing or playback branch renders until the intro's onDone sets introPlayed.
 */
package com.caltavia.tv.landscape.ui

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavia.tv.landscape.data.AppDatabase
import com.caltavia.tv.landscape.data.PlaylistItemUI
import com.caltavia.tv.landscape.data.ScreenRepository
import com.caltavia.tv.landscape.network.ApiService
import com.caltavia.tv.landscape.network.IntroVideoDownloader
import com.caltavia.tv.landscape.viewmodel.PairingViewModel
import com.caltavia.tv.landscape.viewmodel.PairingViewModelFactory
import com.caltavia.tv.landscape.viewmodel.ScreenViewModel
import com.caltavia.tv.landscape.viewmodel.ScreenViewModelFactory

@Composable
fun PairingOrPlayerScreen() {
    val context = LocalContext.current

    // --- Dependency Setup ---
    val db = remember { AppDatabase.getDatabase(context) }
    // remember keeps one repository across recompositions, so both factories below receive the
    // same instance.
    val repository = remember {
        ScreenRepository(
            context,
            ApiService,
            db.screenDao(),
            db.playlistItemDao()
        )
    }

    val pairingViewModel: PairingViewModel = viewModel(
        factory = PairingViewModelFactory(repository)
    )
    // The screen view model gets the pairing view model and the application context, which lives
    // beyond the activity, as the view model does.
    val screenViewModel: ScreenViewModel = viewModel(
        factory = ScreenViewModelFactory(context.applicationContext, repository, pairingViewModel)
    )

    // --- Observe states ---
    val isPaired by pairingViewModel.isPaired
    val pairingCode by pairingViewModel.pairingCode
    val remainingTime by pairingViewModel.remainingTime
    val errorMessage by pairingViewModel.errorMessage
    // localScreen and screen both feed activeScreen below, and localScreen takes precedence.
    val localScreen by pairingViewModel.localScreen.collectAsState()
    val screen by screenViewModel.screen.collectAsState()
    val playlistItems by screenViewModel.playlistItems.collectAsState()
    val message by screenViewModel.playlistMessage.collectAsState()
    val isLoading by screenViewModel.isLoading.collectAsState()
    val ready by screenViewModel.readyToPlay.collectAsState()

    // --- State for intro video ---
    var introPlayed by remember { mutableStateOf(false) }
    var introVideoPath by remember { mutableStateOf<String?>(null) }

    // Pre-download intro video to avoid network delay
    LaunchedEffect(Unit) {
        val remoteIntro =
            "https://storage.example/splash+video/intro-video-landscape.mp4"
        val cachedFile = IntroVideoDownloader.cacheIntroVideo(context, remoteIntro)

        introVideoPath = cachedFile?.let { file ->
            Uri.fromFile(file).toString()
        } ?: remoteIntro // fallback if caching fails

        Log.d("Intro", "Intro video path: $introVideoPath")
    }

    // --- Show intro video first ---
    if (!introPlayed) {
        // While introVideoPath is still null the spinner shows. Once it is set, the player gets a
        // synthetic item with id -1 whose localPath is either the cached URI or the remote
        // fallback.
        introVideoPath?.let { path ->
            val introItem = PlaylistItemUI(
                id = -1,
                title = "Startup Video",
                contentType = "video",
                fileUrl = "https://storage.example/splash+video/intro-video-landscape.mp4",
                sequence = 0,
                localPath = path
            )

            PlayerScreen(
                playlistItem = introItem,
                onDone = {
                    introPlayed = true
                    Log.d("PairingOrPlayerScreen", "\u2705 Intro video finished \u2014 proceeding to playback")
                }
            )
            // Returning ends this composition pass, so nothing below renders until introPlayed
            // flips and triggers recomposition.
            return
        } ?: run {
            // While waiting for intro caching to finish, show spinner
            LoadingScreen()
            return
        }
    }

    // --- Normal screen logic after intro ---
    when {
        // Branch order sets priority: loading beats an error, and an error beats pairing. For
        // example, an error raised during loading still shows the spinner.
        isLoading -> LoadingScreen()
        errorMessage != null -> ErrorScreen(
            message = "Unable to Generate Pairing Code",
            onRetry = { pairingViewModel.resetPairing() }
        )
        !isPaired -> PairingScreen(pairingCode, remainingTime)
        // isPaired is always true here, because the branch above caught false.
        isPaired -> {
            val activeScreen = localScreen ?: screen
            // The spinner stays until either screen source is non-null, and then the player
            // receives that screen's id.
            if (activeScreen != null) {
                PlayerContainer(screenViewModel, activeScreen.id)
            } else {
                // Wait until screen object is ready
                LoadingScreen()
            }
        }
    }
}

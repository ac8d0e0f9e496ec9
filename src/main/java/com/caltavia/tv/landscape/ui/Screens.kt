/*
 * Compose screens for the pairing, error, loading and playback states, all laid out through
 * CenteredColumn. PlayerContainer watches ScreenViewModel's flows. Once playback is ready, it
 * shows one item at a time through PlayerScreen, whose onDone callback advances a counter so the
 * playlist loops without end.
 */
package com.caltavia.tv.landscape.ui

import android.net.Uri
import android.widget.ImageView
import android.widget.VideoView
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.caltavia.tv.landscape.data.PlaylistItemUI
import com.caltavia.tv.landscape.viewmodel.ScreenViewModel
import kotlinx.coroutines.delay

@Composable
fun PairingScreen(pairingCode: String, remainingTime: Int) = CenteredColumn {
    Text(pairingCode, fontSize = 96.sp)
    // remainingTime is in seconds: 125 shows as Expires in 2:05.
    Text("Expires in %d:%02d".format(remainingTime / 60, remainingTime % 60))
    Text("Enter this code on the dashboard to pair this screen")
}

@Composable
fun ErrorScreen(message: String, onRetry: () -> Unit) = CenteredColumn {
    Text(message)
    Button(onClick = onRetry) { Text("Retry") }
}

@Composable
fun LoadingScreen() = CenteredColumn { CircularProgressIndicator() }

@Composable
private fun CenteredColumn(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) { content() }

@Composable
fun PlayerContainer(screenViewModel: ScreenViewModel, screenId: Int) {
    val items by screenViewModel.playlistItems.collectAsState()
    val ready by screenViewModel.readyToPlay.collectAsState()
    val message by screenViewModel.playlistMessage.collectAsState()
    // Counts the items played, so that a one-item playlist starts over too.
    var played by remember(screenId, items) { mutableStateOf(0) }

    if (ready && items.isNotEmpty()) {
        // played resets to 0 whenever screenId or the items list changes, so a new playlist starts
        // at its first item. key(played) rebuilds PlayerScreen on every advance, giving a fresh
        // VideoView and a restarted effect; with 3 items, played = 4 shows items[1].
        key(played) { PlayerScreen(items[played % items.size]) { played++ } }
    } else {
        CenteredColumn { Text(message ?: "") }
    }
}

@Composable
fun PlayerScreen(playlistItem: PlaylistItemUI, onDone: () -> Unit) {
    val path = playlistItem.localPath
    // Unknown content types and images without a cached file are skipped by calling onDone right
    // away.
    when {
        // Videos play from the cached file when there is one and stream from fileUrl otherwise; a
        // playback error also calls onDone, so one broken video doesn't stall the loop.
        playlistItem.contentType == "video" -> AndroidView({ context ->
            VideoView(context).apply {
                setOnCompletionListener { onDone() }
                setOnErrorListener { _, _, _ -> onDone(); true }
                setVideoURI(Uri.parse(path ?: playlistItem.fileUrl))
                start()
            }
        }, Modifier.fillMaxSize())
        // Images are shown only from a cached file and advance after 10 seconds; the effect is
        // keyed on the item, so recomposition does not restart the timer.
        playlistItem.contentType == "image" && path != null -> {
            AndroidView({ ImageView(it).apply { setImageURI(Uri.parse(path)) } }, Modifier.fillMaxSize())
            LaunchedEffect(playlistItem) {
                delay(10_000)
                onDone()
            }
        }
        else -> LaunchedEffect(playlistItem) { onDone() }
    }
}

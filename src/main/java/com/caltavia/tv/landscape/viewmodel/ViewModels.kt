/*
 * PairingViewModel runs the pairing loop and exposes the stored screen. ScreenViewModel waits for
 * that screen to be non-null, then loads, sorts and caches its playlist for the player. The two
 * are joined through PairingViewModel.localScreen, so saving a paired screen is what starts
 * playlist loading. The factories build them, and the screen factory needs the pairing instance
 * passed in.
 */
package com.caltavia.tv.landscape.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.*
import androidx.lifecycle.viewmodel.*
import com.caltavia.tv.landscape.data.*
import com.caltavia.tv.landscape.network.IntroVideoDownloader
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import java.io.IOException

class PairingViewModel(private val repository: ScreenRepository) : ViewModel() {
    val isPaired = mutableStateOf(false)
    val pairingCode = mutableStateOf("")
    val remainingTime = mutableStateOf(0)
    val errorMessage = mutableStateOf<String?>(null)
    val localScreen = repository.localScreen.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch {
            // Only the first emission is read: a screen already stored skips pairing entirely, and
            // otherwise the code loop starts.
            if (repository.localScreen.first() != null) isPaired.value = true else resetPairing()
        }
    }

    /** Shows new codes, each counted down and checked every 5 seconds, until one is paired. */
    fun resetPairing() {
        errorMessage.value = null
        viewModelScope.launch {
            while (!isPaired.value) {
                // A failed code request shows the exception and ends this loop for good; only
                // another resetPairing call requests a code again.
                val (code, expiresIn) = try {
                    repository.requestPairingCode()
                } catch (e: IOException) {
                    errorMessage.value = e.toString()
                    return@launch
                }
                pairingCode.value = code
                remainingTime.value = expiresIn
                // Counts down once a second and checks on every fifth second. With expiresIn 300,
                // checks fall at 295, 290 and so on, and a code that runs out unpaired makes the
                // while loop request a new one.
                for (second in 1..expiresIn) {
                    delay(1000)
                    remainingTime.value = expiresIn - second
                    // A failed check is swallowed and counted as not yet paired, so a brief
                    // network drop does not end pairing.
                    if (second % 5 == 0 && runCatching { repository.checkPairingCode(code) }.getOrNull() != null) {
                        isPaired.value = true
                        break
                    }
                }
            }
        }
    }
}

class ScreenViewModel(
    private val context: Context,
    private val repository: ScreenRepository,
    pairingViewModel: PairingViewModel
) : ViewModel() {
    val screen = MutableStateFlow<Screen?>(null)
    val playlistItems = MutableStateFlow<List<PlaylistItemUI>>(emptyList())
    val playlistMessage = MutableStateFlow<String?>(null)
    val isLoading = MutableStateFlow(false)
    val readyToPlay = MutableStateFlow(false)

    init {
        viewModelScope.launch {
            // collectLatest cancels a load still running when a new screen arrives, so only the
            // latest screen's playlist is applied.
            pairingViewModel.localScreen.filterNotNull().collectLatest { loadPlaylist(it) }
        }
    }

    private suspend fun loadPlaylist(paired: Screen) {
        isLoading.value = true
        try {
            playlistItems.value = repository.getPlaylist(paired.id).sortedBy { it.sequence }.map {
                // Each item, in sequence order, is cached under a name built from its id and its
                // URL's hash, so a changed URL gets a new name; a null result leaves localPath
                // null.
                val fileName = "item_${it.id}_${it.fileUrl.hashCode()}"
                val cached = IntroVideoDownloader.cacheIntroVideo(context, it.fileUrl, fileName)
                it.copy(localPath = cached?.let(Uri::fromFile)?.toString())
            }
            screen.value = paired
            // An empty playlist counts as a success with a message, not an error, and readyToPlay
            // stays false for it.
            readyToPlay.value = playlistItems.value.isNotEmpty()
            playlistMessage.value = if (readyToPlay.value) null else "No content assigned to this screen"
        } catch (e: IOException) {
            // The items, screen and readyToPlay from an earlier load are kept; only the message
            // changes.
            playlistMessage.value = "Unable to load the playlist: ${e.message}"
        }
        isLoading.value = false
    }
}

class PairingViewModelFactory(repository: ScreenRepository) :
    ViewModelProvider.Factory by viewModelFactory({ initializer { PairingViewModel(repository) } })

/**
 * The pairing instance is captured here, so the ScreenViewModel follows that exact
 * PairingViewModel's localScreen.
 */
class ScreenViewModelFactory(context: Context, repository: ScreenRepository, pairingViewModel: PairingViewModel) :
    ViewModelProvider.Factory by viewModelFactory({
        initializer { ScreenViewModel(context, repository, pairingViewModel) }
    })

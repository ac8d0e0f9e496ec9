/*
 * Sets PairingOrPlayerScreen as the activity's whole Compose content when it is created, with
 * nothing else done here.
 */
package com.caltavia.tv.landscape

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.caltavia.tv.landscape.ui.PairingOrPlayerScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PairingOrPlayerScreen() }
    }
}

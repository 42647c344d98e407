/*
 * Hosts the Compose UI: Hilt injects the auth stores, the evidence repository and the mock
 * services, and onCreate hands them to CsjNavigation, with MockRequestDialog drawn after it.
 * Launch and later intents are both checked for a screen-capture extra, and each hit increments a
 * counter flow that the navigation receives.
 */
package com.velbero.csj

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.velbero.csj.auth.AuthRuntime
import com.velbero.csj.auth.MockAuthStore
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.mock.MockEvidenceService
import com.velbero.csj.mock.MockRequestDialog
import com.velbero.csj.mock.MockRequestLog
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Zero means no capture request yet, and only this class writes it.
     */
    private val openScreenRequests = MutableStateFlow(0)

    @Inject lateinit var auth: MockAuthStore
    @Inject lateinit var remoteAuth: AuthRuntime
    @Inject lateinit var repository: EvidenceRepository
    @Inject lateinit var mockService: MockEvidenceService
    @Inject lateinit var mockRequests: MockRequestLog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so a launch request is already counted when composition first
        // reads the flow.
        readScreenIntent(intent)
        setContent {
            CsjNavigation(auth, remoteAuth, repository, mockService, mockRequests, window, openScreenRequests)
            MockRequestDialog(mockRequests)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent sent to the running activity comes here instead of onCreate, so it gets the
        // same check.
        readScreenIntent(intent)
    }

    // Each request bumps the counter so observers react even to repeated requests.
    private fun readScreenIntent(intent: Intent) {
        if (intent.getBooleanExtra("com.velbero.csj.OPEN_SCREEN_CAPTURE", false)) {
            openScreenRequests.value += 1
        }
    }
}

/*
 * Renders the evidence list by delegating every argument to EvidenceListRoute inside a Compose key
 * block, adding no layout or logic of its own.
 */
package com.velbero.csj.evidence

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.velbero.csj.data.EvidenceRepository

// Keyed so the route's state starts fresh when the account, repository or remote-only flag changes.
@Composable
fun EvidenceListScreen(
    accountId: String,
    repository: EvidenceRepository,
    remoteOnly: Boolean,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    bottomNavigation: (@Composable (Modifier, Float) -> Unit)? = null,
) = key(accountId, repository, remoteOnly) {
    // Only the three keyed values reset the route's state, so new onOpen, onBack or
    // bottomNavigation lambdas are passed through without restarting it; bottomNavigation stays
    // null unless given.
    EvidenceListRoute(accountId, repository, remoteOnly, onOpen, onBack, bottomNavigation)
}

/*
 * Keeps mock requests in an in-memory first-in, first-out queue and exposes it as a read-only
 * StateFlow: record appends to the end and dismiss removes the head. A log built as disabled
 * ignores record, so its queue stays empty.
 */
package com.velbero.csj.mock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

public class MockRequestLog(
    internal val enabled: Boolean = true,
) {
    private val requests = MutableStateFlow<List<MockRequest>>(emptyList())

    internal val pending: StateFlow<List<MockRequest>> = requests.asStateFlow()

    internal fun record(
        method: String,
        path: String,
        vararg parameters: Pair<String, Any?>,
    ) {
        if (!enabled) {
            return
        }
        val request = MockRequest(
            method = method,
            url = "mock://csj$path",
            parameters = parameters.toMap(),
        )
        requests.update { current -> current + request }
    }

    internal fun dismiss(request: MockRequest) {
        // The identity check turns a repeated or stale dismiss into a no-op instead of dropping a
        // newer head.
        requests.update { current ->
            if (current.firstOrNull() === request) current.drop(1) else current
        }
    }
}

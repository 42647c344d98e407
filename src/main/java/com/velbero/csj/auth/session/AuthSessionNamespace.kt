/*
 * Derives a stable name-based UUID string from a namespace, ignoring trailing slashes and letter
 * case.
 */
package com.velbero.csj.auth.session

import java.util.Locale
import java.util.UUID

internal fun authSessionNamespaceSuffix(namespace: String): String =
    UUID.nameUUIDFromBytes(
        namespace.trimEnd('/').lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8),
    ).toString()

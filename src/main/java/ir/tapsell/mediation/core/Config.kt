/*
 * Reads the API base URL from core config, falling back to a built-in default.
 */
package ir.tapsell.mediation.core

import ir.tapsell.mediation.core.internal.CoreConfig

val CoreConfig.apiBaseUrl get() = getString("apiBaseUrl", "https://api.example.invalid/")

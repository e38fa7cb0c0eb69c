/*
 * Default write and read timeouts, with logging set to NONE.
 */
package ai.systema.configuration.internal

import io.ktor.client.features.logging.LogLevel

const val DEFAULT_WRITE_TIMEOUT = 30_000L
const val DEFAULT_READ_TIMEOUT = 5_000L
val DEFAULT_LOG_LEVEL = LogLevel.NONE

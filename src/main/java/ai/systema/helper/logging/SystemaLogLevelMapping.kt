@file:JvmName("SystemaLogLevelKt")

package ai.systema.helper.logging

import io.ktor.client.features.logging.LogLevel

/**
 * ERROR and WARN switch Ktor HTTP logging off; only INFO and DEBUG enable it.
 */
val logLevelMapping = mapOf(
    SystemaLogLevel.ERROR to LogLevel.NONE,
    SystemaLogLevel.WARN to LogLevel.NONE,
    SystemaLogLevel.INFO to LogLevel.INFO,
    SystemaLogLevel.DEBUG to LogLevel.ALL,
    SystemaLogLevel.NONE to LogLevel.NONE,
)

/**
 * Convert Systema Log Level to Ktor Library Log Level.
 *
 * @return LogLevel
 */
fun toKtorLogLevel(level: SystemaLogLevel): LogLevel {
    // Any level absent from the map falls back to NONE.
    return if (level in logLevelMapping) logLevelMapping[level] as LogLevel else LogLevel.NONE
}

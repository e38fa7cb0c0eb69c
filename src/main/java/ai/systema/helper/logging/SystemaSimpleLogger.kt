package ai.systema.helper.logging

import kotlinx.datetime.Clock

/**
 * Represents a simple logger implementation for Systema.
 *
 * @property logSrc The source component of the log.
 * @property logLevel The log level threshold for logging messages.
 */
class SystemaSimpleLogger(
    private val logSrc: String,
    private val logLevel: SystemaLogLevel,
) {
    /**
     * Logs a message with the specified log level.
     *
     * @param message The message to be logged.
     * @param level The log level of the message.
     */
    private fun log(message: String, level: SystemaLogLevel) {
        // A message tagged NONE is never printed, whatever the threshold.
        if (level != SystemaLogLevel.NONE) {
            // Example line: "<ISO-8601 instant> INFO SystemaLogger - started".
            val logMessage = "${Clock.System.now()} $level $logSrc - $message"
            println(logMessage)
        }
    }

    /**
     * Logs a debug message if the log level threshold allows it.
     *
     * @param message The debug message.
     */
    fun debug(message: String) {
        // Thresholds use enum order, so a logger set to NONE prints nothing here or below.
        if (logLevel >= SystemaLogLevel.DEBUG) {
            log(message, SystemaLogLevel.DEBUG)
        }
    }

    /**
     * Logs an info message if the log level threshold allows it.
     *
     * @param message The info message.
     */
    fun info(message: String) {
        if (logLevel >= SystemaLogLevel.INFO) {
            log(message, SystemaLogLevel.INFO)
        }
    }

    /**
     * Logs a warning message if the log level threshold allows it.
     *
     * @param message The warning message.
     */
    fun warn(message: String) {
        if (logLevel >= SystemaLogLevel.WARN) {
            log(message, SystemaLogLevel.WARN)
        }
    }

    /**
     * Logs an error message if the log level threshold allows it.
     *
     * @param message The error message.
     */
    fun error(message: String) {
        // ERROR prints for every threshold except NONE, the only level ranked below it.
        if (logLevel >= SystemaLogLevel.ERROR) {
            log(message, SystemaLogLevel.ERROR)
        }
    }
}

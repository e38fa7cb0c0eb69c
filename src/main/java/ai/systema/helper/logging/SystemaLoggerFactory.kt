package ai.systema.helper.logging

/**
 * Factory to create Systema Logger.
 */
object SystemaLoggerFactory {
    /**
     * Create logger using given paras.
     *
     * @param logSrc The source component function of the log.
     * @param level The log level.
     */
    fun logger(
        logSrc: String = "SystemaLogger",
        level: SystemaLogLevel = SystemaLogLevel.DEBUG,
    ): SystemaSimpleLogger {
        // Defaults mean a bare logger() prints every level from DEBUG up.
        return SystemaSimpleLogger(logSrc, level)
    }
}

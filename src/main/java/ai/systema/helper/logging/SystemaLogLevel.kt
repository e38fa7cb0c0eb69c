/*
 * Levels are declared from quietest to most verbose; loggers compare them by this order.
 */
package ai.systema.helper.logging

enum class SystemaLogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    DEBUG,
}

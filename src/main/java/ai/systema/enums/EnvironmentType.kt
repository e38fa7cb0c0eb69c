package ai.systema.enums

/**
 * The environment a client works in; [value] is what requests and events carry.
 */
enum class EnvironmentType(val value: String) {
    DEV("dev"),
}

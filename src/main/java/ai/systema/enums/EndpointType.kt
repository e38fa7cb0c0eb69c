package ai.systema.enums

/**
 * The API areas that hosts are configured for.
 */
enum class EndpointType {
    Tracker,
    Recommend,
    Search,
}

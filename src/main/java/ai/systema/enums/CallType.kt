package ai.systema.enums

/**
 * Reads fetch results, writes send events; each host serves one of them.
 */
enum class CallType {
    Read,
    Write,
}

package ai.systema.exception

/**
 * Thrown when no host answered a call; [errors] holds each attempt's failure in order.
 */
class UnreachableHostsException(val errors: List<Throwable>) :
    RuntimeException("No host could be reached: ${errors.map { it.message }}", errors.lastOrNull())

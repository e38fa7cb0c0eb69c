package ai.systema.exception

/**
 * Thrown when a value that must hold text is blank.
 */
class EmptyStringException(name: String) : IllegalArgumentException("$name cannot be blank")

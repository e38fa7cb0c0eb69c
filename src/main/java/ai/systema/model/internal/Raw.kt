package ai.systema.model.internal

/**
 * A value type that wraps one raw value.
 */
interface Raw<T> {
    val raw: T
}

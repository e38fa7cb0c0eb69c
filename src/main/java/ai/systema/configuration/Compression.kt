/*
 * Compression options: none or gzip; configurations default to None.
 */
package ai.systema.configuration

enum class Compression {
    None,
    Gzip
}

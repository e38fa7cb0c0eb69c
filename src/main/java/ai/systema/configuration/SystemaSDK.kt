/*
 * Exposes the SDK version string as a compile-time constant.
 */
package ai.systema.configuration

object SystemaSDK {
    const val version = "0.1.0"
}

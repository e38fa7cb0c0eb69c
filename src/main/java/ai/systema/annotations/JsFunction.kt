package ai.systema.annotations

/**
 * Annotation to mark a function as a JavaScript function.
 *
 * The annotation is kept at runtime so the application can look up the marked functions
 * by their JavaScript name.
 *
 * @property name The name of the JavaScript function as it exists in the JS code
 */
@Retention(AnnotationRetention.RUNTIME) // Available at runtime to be accessed by the application
annotation class JsFunction(val name: String)

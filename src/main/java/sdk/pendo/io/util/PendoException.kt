/*
 * An exception type whose message is required and non-null.
 */
package sdk.pendo.io.util

class PendoException(override val message: String) : Exception(message)

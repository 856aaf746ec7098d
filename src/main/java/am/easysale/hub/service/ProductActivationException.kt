/*
 * An IllegalStateException subtype that always carries both a message and a non-null cause.
 */
package am.easysale.hub.service

class ProductActivationException(message: String, cause: Throwable) : IllegalStateException(message, cause)

package am.easysale.hub.macossecurity

/**
 * Supplies the authorization the privileged helper checks before it acts.
 */
interface MacOsAuthorizationExternalFormProvider {
    /**
     * The Base64 Authorization Services external form of a fresh authorization.
     */
    fun externalFormBase64(): String
}

/*
 * Produces the Base64 authorization external form for the privileged helper. It creates an
 * authorization with no rights, turns it into its external form and encodes those bytes.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Native
import com.sun.jna.ptr.PointerByReference
import java.util.Base64

/**
 * Creates the authorization with the Security framework. Nothing native is loaded until the
 * first call, so constructing it on another OS is safe.
 */
class SystemMacOsAuthorizationExternalFormProvider : MacOsAuthorizationExternalFormProvider {
    private val security by lazy {
        Native.load("/System/Library/Frameworks/Security.framework/Security", SecurityFramework::class.java)
    }

    /**
     * The authorization is not freed, because the helper resolves the form only after this
     * returns and a freed authorization would invalidate it.
     */
    override fun externalFormBase64(): String {
        val authorization = PointerByReference()
        // Null rights and environment with flags 0 create an authorization that holds no rights
        // yet.
        val created = security.AuthorizationCreate(null, null, 0, authorization)
        check(created == 0) { "AuthorizationCreate failed: $created" }
        // AuthorizationExternalForm is a 32-byte struct, so the array receives it whole; Base64
        // turns those bytes into 44 characters.
        val externalForm = ByteArray(32)
        val made = security.AuthorizationMakeExternalForm(authorization.value, externalForm)
        // A nonzero OSStatus stops here with IllegalStateException, so callers never get a partly
        // filled form.
        check(made == 0) { "AuthorizationMakeExternalForm failed: $made" }
        return Base64.getEncoder().encodeToString(externalForm)
    }
}

package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to [MacOsProductBundles.forProduct] bound to the given bundles receiver.
 */
internal class ForProductReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        /* arity = */ 1,
        /* receiver = */ receiver,
        /* owner = */ MacOsProductBundles::class.java,
        /* name = */ "forProduct",
        /* signature = */ "forProduct-bfUnQgM(Ljava/lang/String;)Lam/easysale/hub/core/MacOsTrustedApplicationSpec;",
        /* flags = */ 0,
    ),
    Function1<ProductId, MacOsTrustedApplicationSpec> {
    /**
     * Calls forProduct on the bound receiver; a receiver that isn't MacOsProductBundles throws
     * ClassCastException.
     */
    override fun invoke(productId: ProductId): MacOsTrustedApplicationSpec =
        (receiver as MacOsProductBundles).forProduct(productId)
}

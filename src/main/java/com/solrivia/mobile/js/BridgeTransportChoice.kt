package com.solrivia.mobile.js

/**
 * The bridge transport chosen for the Android engine.
 */
internal sealed interface BridgeTransportChoice {
    /**
     * Stateless singletons, so matching them with `is` is enough.
     */
    object V2 : BridgeTransportChoice
    object V1 : BridgeTransportChoice

    /** V1 chosen, carrying the reported message-port and promise-return support. */
    data class V1PortsUnsupported(val messagePorts: Boolean, val promiseReturn: Boolean) : BridgeTransportChoice
}

package com.solrivia.mobile.js

/** How the V2 message-port activation failed. */
internal enum class HandshakeOutcome {
    /** The bundle answered with a Promise the sandbox could not settle (no promise return). */
    UNRESOLVED_PROMISE,

    /** The activation script threw in the bundle. */
    REJECTED_BY_JS,

    /** The isolate died or went away, so the bundle's answer is unknown. */
    RESULT_LOST,
}

/** What the engine does after a failed handshake. */
internal enum class HandshakeRecovery { FALL_BACK_TO_V1, DISCARD_ISOLATE }

/**
 * A bundle that refused or could not answer keeps its isolate and polls over V1; an isolate whose
 * answer was lost may hold a half-activated port, so it is discarded.
 */
internal fun handshakeRecovery(outcome: HandshakeOutcome): HandshakeRecovery = when (outcome) {
    HandshakeOutcome.UNRESOLVED_PROMISE, HandshakeOutcome.REJECTED_BY_JS -> HandshakeRecovery.FALL_BACK_TO_V1
    HandshakeOutcome.RESULT_LOST -> HandshakeRecovery.DISCARD_ISOLATE
}

/**
 * V2 needs an isolate, no forced V1, a negotiated level of at least 2 and a sandbox with both
 * message ports and promise return; a sandbox lacking either gets [BridgeTransportChoice.V1PortsUnsupported].
 */
internal fun chooseBridgeTransport(
    hasIsolate: Boolean,
    forceV1: Boolean,
    negotiated: Int,
    messagePorts: Boolean,
    promiseReturn: Boolean,
): BridgeTransportChoice = when {
    !hasIsolate || forceV1 || negotiated < BridgeVersion.V2_MESSAGE_PORT -> BridgeTransportChoice.V1
    !messagePorts || !promiseReturn -> BridgeTransportChoice.V1PortsUnsupported(messagePorts, promiseReturn)
    else -> BridgeTransportChoice.V2
}

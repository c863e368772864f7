package com.solrivia.mobile.js

import com.solrivia.mobile.SolriviaMobileInternal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lazy per-ad engine resolution: each ad resolves its engine exactly once, serialized by [mutex], and
 * caches it.
 *
 * 1. Wait (bounded) for SDK init, then, if both the bundle and the loaded JS engine negotiated the
 *    single-engine mode and a registry is installed, JOIN the shared engine via the registry and bind
 *    this ad's web view channel to its instance root.
 * 2. Otherwise build an independent per-ad engine via [ownEngineFactory].
 *
 * Concurrent callers of [resolve] wait for one resolution and get the same result.
 */
class AdSessionHandle(
    private val modules: AdModuleSet,
    private val ownEngineFactory: (AdModuleSet) -> JavaScriptEngine,
) {
    /** The resolved engine plus, on the single-engine path only, the ad session id and registry.
     *  Null `adId`/`registry` ⇒ independent-engine path. `root` is the JS root this ad's calls go to:
     *  its instance root on the shared engine, `adService` for an own engine. */
    class Resolved(
        val engine: JavaScriptEngine,
        val adId: String?,
        val registry: AdSessionRegistry?,
        val root: String,
    )

    private val mutex = Mutex()

    /**
     * Volatile because the fast path in resolve() reads it outside the mutex. Only the writer
     * under the mutex sets it.
     */
    @Volatile private var cached: Resolved? = null

    /**
     * Volatile because it is written without the mutex, by invalidateForSdkTeardown and
     * releaseForTeardown.
     */
    @Volatile private var destroyed = false

    /** Guarded by [mutex]; set once [releaseForTeardown] has handed out the cached resolution. */
    private var released = false

    /** Source of the SDK instance consulted by resolution; replaceable for tests. */
    internal var internalProvider: () -> SolriviaMobileInternal? = { SolriviaMobileInternal.instance }

    internal val isDestroyed: Boolean get() = destroyed

    /** Marks this session destroyed so any further resolution throws. */
    fun invalidateForSdkTeardown() {
        destroyed = true
    }

    /** Test seam invoked at the end of every [resolve]. Null in production. */
    @Volatile
    internal var afterResolveForTest: (() -> Unit)? = null

    /**
     * Teardown leave: marks the session destroyed and, under [mutex], returns the cached resolution
     * the first time only; later calls return null so the session is never released twice.
     */
    suspend fun releaseForTeardown(): Resolved? {
        // Set before waiting on the lock so a resolve queued behind this call fails its re-check.
        // If a resolution already holds the lock, this waits and hands out what it cached.
        destroyed = true
        return mutex.withLock {
            if (released) {
                null
            } else {
                released = true
                cached
            }
        }
    }

    /** Resolve the engine for this ad, using the registry (if any) available via [internalProvider].
     *  Awaits SDK init so the negotiated single-engine path wins when it was declared; cancellation
     *  propagates. */
    suspend fun resolve(): Resolved {
        // Checked before the cache, so a destroyed session throws even when a resolution is
        // already cached.
        throwIfDestroyed()
        // Only the first resolution takes the mutex; later calls return the cached value
        // lock-free. The test hook runs on both paths.
        return (cached ?: mutex.withLock {
            // Re-check under the lock: releaseForTeardown may have set the flag while this call was
            // waiting for the lock.
            throwIfDestroyed()
            // Cached inside the lock, so callers that were waiting find it and do not decide
            // again.
            cached ?: decideLocked().also { cached = it }
        }).also { afterResolveForTest?.invoke() }
    }

    /** The cached resolution if a prior [resolve] already completed; never resolves by itself. */
    fun resolvedOrNull(): Resolved? = cached

    /** Throws [CancellationException] once this session is destroyed. */
    internal fun throwIfDestroyed() {
        if (destroyed) {
            // On the JVM this is the type coroutines treat as cancellation, so callers unwind as
            // cancelled rather than failed.
            throw CancellationException(DESTROYED_MESSAGE)
        }
    }

    /** CALL UNDER [mutex]. */
    private suspend fun decideLocked(): Resolved {
        throwIfDestroyed()
        // Read once so the init wait and the decision use the same instance.
        val internal = internalProvider()
        if (internal != null) {
            try {
                // Bounded wait for SDK init; a failure or timeout is only logged and the negotiation
                // check below decides as usual.
                internal.awaitInitBounded()
            } catch (e: CancellationException) {
                // Rethrown so cancellation, including the destroyed signal, is never logged as an
                // init failure.
                throw e
            } catch (e: Throwable) {
                internal.logSessionEvent("ad-session-init-wait-failed", e.message)
            }
        }
        // Re-check after the wait: the session may have been torn down meanwhile.
        throwIfDestroyed()
        val registry = internal?.adSessionRegistry
        if (internal != null && registry != null && singleEngineNegotiated(internal)) {
            // Null only once the registry is torn down; nothing is cached on this path.
            val adId = registry.join(modules, this)
                ?: run {
                    // The registry was torn down before this ad could join.
                    invalidateForSdkTeardown()
                    throw CancellationException(DESTROYED_MESSAGE)
                }
            // Bind this ad's channel to its instance root on the shared engine.
            val root = BridgeProtocol.instanceRoot(adId)
            // Bound before the result is cached, so no caller sees the shared engine with an
            // unbound channel.
            modules.webViewChannel.bindJsRoot(root)
            return Resolved(internal.sharedEngine, adId, registry, root)
        }
        // Independent-engine fallback (negotiation not offered/accepted, or no registry yet): this ad
        // owns `adService`.
        return Resolved(ownEngineFactory(modules), adId = null, registry = null, root = "adService")
    }

    /**
     * Capability 2 with bridge level 1 gives false, and the ad gets its own engine.
     */
    private fun singleEngineNegotiated(internal: SolriviaMobileInternal): Boolean =
        // Both the bundle's declared capability and the loaded engine's bridge level must be at least 2.
        internal.bundleBridgeCapability >= BridgeVersion.V2_MESSAGE_PORT &&
            internal.bridgeLevel >= BridgeVersion.V2_MESSAGE_PORT

    private companion object {
        private const val DESTROYED_MESSAGE = "ad session destroyed"
    }
}

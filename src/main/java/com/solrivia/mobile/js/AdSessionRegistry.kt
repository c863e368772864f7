package com.solrivia.mobile.js

import com.solrivia.mobile.SyncLock

/**
 * Tracks the ad sessions joined to the shared engine. Each join mints an id (`a1`, `a2`, …) and
 * registers the ad's [AdModuleSet] and [AdSessionHandle] under it. All access is serialized by [lock].
 */
class AdSessionRegistry {
    /** Non-suspending lock; every method here is one short critical section. */
    private val lock = SyncLock()

    /**
     * Never reset and shared by join and mint, so ids are not reused here: join gives a1, mint a2,
     * join a3.
     */
    private var counter = 0L

    /** Guarded by [lock]. Set by [tearDown]; afterwards [join] refuses new sessions. */
    private var tornDown = false

    /**
     * Insertion order is kept, so liveSessions and tearDown list sessions in join order.
     */
    private val sessionMap = LinkedHashMap<String, AdModuleSet>()
    private val handleMap = LinkedHashMap<String, AdSessionHandle>()

    /** JOIN: mint a fresh id and register this ad's module set and handle under it in ONE critical
     *  section. Returns null (mints nothing) once [tearDown] has run. */
    fun join(
        modules: AdModuleSet,
        handle: AdSessionHandle,
    ): String? = lock.withLock {
        // Returns before incrementing, so no id is consumed after teardown.
        if (tornDown) return@withLock null
        val id = "a${++counter}"
        sessionMap[id] = modules
        handleMap[id] = handle
        id
    }

    /** Mints a fresh id without registering anything. */
    fun mint(): String = lock.withLock { "a${++counter}" }

    /** The module set registered under [adId], or null. */
    fun modules(adId: String?): AdModuleSet? = adId?.let { id -> lock.withLock { sessionMap[id] } }

    /** Registers [modules] under [adId] without a handle. */
    fun register(adId: String, modules: AdModuleSet) {
        // Ignores tornDown and adds no handle, so tearDown never returns this session.
        lock.withLock {
            sessionMap[adId] = modules
        }
    }

    /** LEAVE: drop the module set and the handle in ONE critical section. Returns the removed module
     *  set, or null if nothing was registered under [adId]. */
    fun unregister(adId: String): AdModuleSet? = lock.withLock {
        // Dropping the handle keeps a departed session out of later tearDown results.
        handleMap.remove(adId)
        sessionMap.remove(adId)
    }

    /** Snapshot of every registered id with its module set. */
    fun liveSessions(): List<Pair<String, AdModuleSet>> =
        lock.withLock { sessionMap.map { (id, set) -> id to set } }

    /** Marks the registry torn down and returns the handles of all joined sessions. */
    fun tearDown(): List<AdSessionHandle> = lock.withLock {
        // Maps are left intact. A repeat call returns the same handles, minus any unregistered
        // since.
        tornDown = true
        handleMap.values.toList()
    }
}

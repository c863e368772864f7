package com.solrivia.mobile

/** A plain monitor lock for short, non-suspending critical sections. */
internal class SyncLock {
    fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}

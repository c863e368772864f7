// Stand-in for the CAS mediation SDK's com.cleversolutions.ads.AdError (CAS is not served): the
// error an adapter reports to the host's request.
package com.cleversolutions.ads

class AdError(val code: Int, val message: String?) {
    /** An error from the network's own message, without a CAS code. */
    constructor(message: String?) : this(INTERNAL_ERROR, message)

    override fun toString(): String = "AdError($code, $message)"

    companion object {
        const val INTERNAL_ERROR = 0
        const val NOT_SUPPORTED = 1
        const val CONFIGURATION_ERROR = 3
        const val NO_CONNECTION = 4
        const val NO_FILL = 5
        const val TIMEOUT = 6
        const val NOT_INITIALIZED = 7
    }
}

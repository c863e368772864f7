package com.velvovik.adapters.bluesea

import com.cleversolutions.ads.AdError
import com.dalmeria.sdk.AdError as DalmeriaError

/** Maps the Dalmeria SDK's init and load codes to the CAS host's errors, keeping the message. */
object BlueSeaErrorMapper {
    fun fromCode(code: Int, message: String?): AdError = AdError(
        when (code) {
            20001, 20003, 20004, 20005, 20007 -> AdError.NO_FILL
            700, 20032 -> AdError.NO_CONNECTION
            701, 702, 20030, 20040 -> AdError.TIMEOUT
            10001 -> AdError.NOT_INITIALIZED
            // An unknown app at init, or a request the server refused.
            101, 20002 -> AdError.CONFIGURATION_ERROR
            else -> AdError.INTERNAL_ERROR
        },
        message
    )

    fun fromError(error: DalmeriaError): AdError = fromCode(error.code, error.message)
}

/*
 * Holds global mutable age and gender, null until set, shared process-wide.
 */
package com.solrivia.mobile

object UserData {
    @JvmStatic
    var age: Int? = null

    @JvmStatic
    var gender: String? = null
}

/*
 * Process-wide mutable slots for init params, ifa and plugin; params and ifa start null.
 */
package com.solrivia.mobile

object InitParamsHolder {
    var params: InitParams? = null
    var ifa: String? = null
    var sdkPlugin: SdkPlugin = SdkPlugin.SDK
}

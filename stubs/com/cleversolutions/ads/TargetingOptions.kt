// Stand-in for the CAS mediation SDK's com.cleversolutions.ads.TargetingOptions (CAS is not
// served): what the app tells CAS of its user; 0 means the age is unknown.
package com.cleversolutions.ads

class TargetingOptions {
    var age: Int = 0
    var userId: String? = null
}

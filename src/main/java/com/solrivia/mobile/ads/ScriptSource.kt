/*
 * Reads bundled JavaScript files from the app's assets as UTF-8 text on the IO dispatcher, so the
 * main thread is not blocked; each getter reopens and rereads its fixed asset name on every call.
 */
package com.solrivia.mobile.ads

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScriptSource(private val context: Context) {
    private suspend fun getScript(name: String): String = withContext(Dispatchers.IO) {
        // use closes the reader even when reading fails; a missing asset makes open throw to the
        // caller.
        return@withContext context.assets.open(name).bufferedReader(Charsets.UTF_8)
            .use {
                it.readText()
            }
    }

    suspend fun getSolriviaScript(): String = getScript("solrivia.js")
    suspend fun getMraidScript(): String = getScript("solrivia_mraid.js")
    suspend fun getOmsdkScript(): String = getScript("solrivia_omsdk_v1.js")
}

/*
 * Serves the bundle's openUrl call on the main thread: it decodes the URL, starts a view intent
 * for it, and answers the bridge with an empty object or an error payload.
 */
package com.solrivia.mobile.js

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solrivia.mobile.js.modules.Application
import com.solrivia.mobile.js.modules.bridgeGuard
import com.solrivia.mobile.solriviaMain
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/** Opens URLs for the bundle with an ACTION_VIEW intent (a browser or the app that handles the link). */
class AndroidApplication(private val context: Context) : Application {

    @Serializable
    data class OpenUrlProps(val url: String? = null)

    override suspend fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit) =
        withContext(solriviaMain.immediate) {
            /**
             * If decoding or startActivity throws, bridgeGuard replies with an error payload and
             * then rethrows.
             */
            bridgeGuard(onPayload) {
                val url = props?.let { defaultJson.decodeFromJsonElement(OpenUrlProps.serializer().nullable, it) }?.url
                // Missing props, JSON null, or a blank url all end here.
                if (url.isNullOrBlank()) {
                    onPayload(errorPayload("url is missing"))
                } else {
                    // The new-task flag lets the start work from a context that is not an
                    // activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    onPayload("{}")
                }
            }
        }
}

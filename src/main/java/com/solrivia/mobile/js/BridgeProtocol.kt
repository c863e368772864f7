package com.solrivia.mobile.js

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Scripts and wire frames exchanged between the native engine and the bundle.
 */
internal object BridgeProtocol {

    /** A parsed `{ id?, method?, props? }` V2 call frame. */
    internal data class CallFrame(
        val id: Long?,
        val method: String?,
        val props: JsonElement?,
    )

    /**
     * Parses a V2 `call` frame, returning null when its `t` discriminator is
     * present and is not `"call"`.
     */
    fun parseCallFrame(frameJson: String): CallFrame? {
        /**
         * Input that is not a JSON object throws rather than returning null.
         */
        val obj = defaultJson.parseToJsonElement(frameJson).jsonObject
        /**
         * A frame with no `t` is treated as a call; only a present, different `t` rejects it.
         */
        if (obj["t"]?.jsonPrimitive?.contentOrNull != null &&
            obj["t"]?.jsonPrimitive?.contentOrNull != "call"
        ) return null
        /**
         * id and method are null when absent or not of the expected kind; props stays unparsed
         * JSON.
         */
        return CallFrame(
            id = obj["id"]?.jsonPrimitive?.longOrNull,
            method = obj["method"]?.jsonPrimitive?.contentOrNull,
            props = obj["props"],
        )
    }

    /**
     * The V2 `result` frame sent back to the bundle.
     *
     * `{t:"result",id,payload}`.
     */
    fun resultFrameV2(messageId: Long, payloadJson: String): String =
        """{"t":"result","id":$messageId,"payload":$payloadJson}"""

    /** V1 `callResult` script. */
    fun callResultScriptV1(messageId: Long, payloadJson: String): String =
        "javaScriptEngineBridge.callResult({messageId:$messageId,payload:JSON.parse(`${payloadJson.escapeForJs()}`)});"

    /** Instance creation script. */
    fun createInstanceScript(adId: String): String =
        "adServiceRegistry.create(`${adId.escapeForJs()}`, {});"

    /**
     * The id is escaped so a backtick or `${` in it cannot end the template literal.
     */
    fun destroyInstanceScript(adId: String): String =
        "adServiceRegistry.destroy(`${adId.escapeForJs()}`)"

    /**
     * Same escaping as creation and destruction, so every script resolves the same id.
     */
    fun instanceRoot(adId: String): String =
        "adServiceRegistry.get(`${adId.escapeForJs()}`)"
}

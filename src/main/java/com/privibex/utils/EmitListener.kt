/*
 * Handles the server's acknowledgement of one socket emit and turns it into a single ack callback
 * carrying a success flag, payload map, code and message. A shared BooleanRef allows one delivery:
 * the first call sets it, and any later call sharing that ref returns at once. A JSON reply with
 * code 200 counts as success; a missing reply or a parse error reports false with code 0.
 */
package com.privibex.utils

import com.privibex.model._YIMSDK
import io.socket.client.Ack
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class EmitListener(
    private val isFinish: Ref.BooleanRef,
    private val event: String,
    private val ack: ((Boolean, Map<*, *>?, Int, String) -> Unit)?
) : Ack {
    override fun call(vararg args: Any?) {
        if (isFinish.element) return
        // The flag is set before parsing, so a reply that fails to parse still uses up the one
        // delivery.
        isFinish.element = true

        // No arguments, or a first argument that is not a JSONObject, takes the null-response
        // path.
        val data = args.firstOrNull() as? JSONObject
        if (data == null) {
            _YIMSDK.utils.logDebug("[emit_response_null]: \n\tevent: ${event}")
            try {
                ack?.invoke(false, null, 0, "null response")
            } catch (e: Exception) {
                // Trap callback exception
            }
            return
        }

        try {
            // getInt and getString throw when the key is missing, which goes to the outer catch
            // and reports failure with code 0.
            val code = data.getInt("code")
            // For example, code 200 gives true, while 404 gives false but still passes the payload
            // map and message.
            val success = (code == 200)
            val msg = data.getString("msg") ?: ""

            _YIMSDK.utils.logDebug("[emit_response_success]: \n\tevent: ${event}\n\tdata: ${data}")

            // Remove code and msg fields
            data.remove("code")
            data.remove("msg")

            // This inner catch keeps a callback exception from reaching the outer catch, which
            // would call ack a second time.
            try {
                // A missing "data" key or a value that is not an object is passed to toMap as null.
                ack?.invoke(success, _YIMSDK.utils.toMap(data.opt("data") as? JSONObject), code, msg)
            } catch (e: Exception) {
                // Trap callback exception
            }
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("[emit_response_exception]: \n\tevent: ${event}\n\terror: ${e.localizedMessage}")
            try {
                ack?.invoke(false, null, 0, "Exception: ${e.localizedMessage}")
            } catch (e: Exception) {
                // Trap callback exception
            }
        }
    }
}

/*
 * Sends a JSON chat payload to the given customer's chat endpoint, authorised by the token.
 */
package org.zalbevik.app

import org.json.JSONObject

suspend fun postChatMessage(customerId: String, payload: JSONObject, token: String) =
    Api.post("/customers/$customerId/chat", payload, token)

/*
 * Sends a GET with the token to the customer's memories path and returns the resulting JSONObject.
 */
package org.zalbevik.app

import org.json.JSONObject

fun fetchMemories(customerId: String, token: String): JSONObject =
    Api.get("/customers/$customerId/memories", token)

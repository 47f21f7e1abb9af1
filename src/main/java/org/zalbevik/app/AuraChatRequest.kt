/*
 * Posts text as the message field of a JSON body to the customer's chat endpoint through Api.post,
 * passing the token along.
 */
package org.zalbevik.app

import org.json.JSONObject

private fun postAuraChat(customerId: String, text: String, token: String): JSONObject =
    Api.post(
        "/customers/$customerId/chat",
        JSONObject().put("message", text),
        token,
    )

/*
 * Fetches the published app version JSON through Api's public, tokenless request.
 */
package org.zalbevik.app

suspend fun fetchAppVersion() =
    Api.getPublic("https://vendor-portal.example/app-version.json")

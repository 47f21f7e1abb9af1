/*
 * Opens the app download web page in an external viewer by starting an ACTION_VIEW intent from the
 * held context.
 */
package org.zalbevik.app

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenDownloadPage(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-portal.example/download.html")))
    }
}

/*
 * Holds one message's role, text and time, plus an optional bitmap that defaults to null.
 */
package org.zalbevik.app

import android.graphics.Bitmap

data class Msg(val role: String, val text: String, val time: String, val image: Bitmap? = null)

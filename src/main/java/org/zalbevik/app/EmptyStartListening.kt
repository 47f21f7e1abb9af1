/*
 * Returns a callback that does nothing when it is invoked.
 */
package org.zalbevik.app

fun emptyStartListening(): () -> Unit = {}

package org.zalbevik.app

/**
 * Placeholder no-op until the real listener is stored in the ref.
 */
private fun emptyStartListening(): () -> Unit = {}

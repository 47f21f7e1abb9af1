/*
 * Gives a key function that ignores its argument and always yields null.
 */
package org.zalbevik.app

fun brainItemDefaultKey(): (Any?) -> Nothing? = { null }

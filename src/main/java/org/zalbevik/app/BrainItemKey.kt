/*
 * Turns a per-item key function into one keyed by position in items.
 */
package org.zalbevik.app

fun brainItemKey(key: (Any?) -> Any?, items: List<*>): (Int) -> Any? = {
        index ->
    key(items[index])
}

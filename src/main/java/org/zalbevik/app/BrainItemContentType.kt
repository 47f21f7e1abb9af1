/*
 * Turns a per-item content-type function into one keyed by position in items.
 */
package org.zalbevik.app

fun brainItemContentType(
    contentType: (Any?) -> Any?,
    items: List<*>,
): (Int) -> Any? = {
        index ->
    contentType(items[index])
}

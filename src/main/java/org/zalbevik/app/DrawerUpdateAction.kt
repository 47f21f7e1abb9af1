/*
 * Drawer menu callback object that runs the supplied update lambda.
 */
package org.zalbevik.app

class DrawerUpdateAction(private val onUpdate: () -> Unit) : () -> Unit {
    override fun invoke() {
        onUpdate()
    }
}

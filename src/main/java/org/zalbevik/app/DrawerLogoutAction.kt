/*
 * Drawer menu callback object that runs the supplied logout lambda.
 */
package org.zalbevik.app

class DrawerLogoutAction(private val onLogout: () -> Unit) : () -> Unit {
    override fun invoke() {
        onLogout()
    }
}

/*
 * Handles a section pick by storing it in Compose state at once. It then closes the navigation
 * drawer in a coroutine on the given scope, because DrawerState.close suspends.
 */
package org.zalbevik.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SectionSelectHandler(
    private val scope: CoroutineScope,
    private val sectionState: MutableState<String>,
    private val drawer: DrawerState,
) : (String) -> Unit {
    override fun invoke(section: String) {
        sectionState.value = section
        scope.launch { drawer.close() }
    }
}

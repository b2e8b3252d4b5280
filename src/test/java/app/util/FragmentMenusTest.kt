/*
 * Tests a FlowSession used as a fragment manager whose source is a FragmentStore. Menu, mode and
 * window-state dispatches run over a visible fragment with a child and a hidden fragment. A static
 * helper decides whether a parent fragment's menu counts as visible.
 */
package app.util

import common.FragmentStore
import fragment.Fragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FragmentMenusTest {
    private fun store(manager: FlowSession) = manager.source as FragmentStore

    @Test
    fun dispatchesWalkTheFragmentTree() {
        val manager = FlowSession()
        manager.capacity = 1
        val visible = Fragment()
        val hidden = Fragment()
        hidden.menuVisible = false
        visible.childManager.capacity = 1
        store(visible.childManager).add(Fragment())
        store(manager).add(visible)
        store(manager).add(hidden)

        // All three menu dispatches return false here even with fragments present, and nothing is
        // left pending after menu creation.
        assertFalse(manager.dispatchCreateMenus())
        assertNull(manager.pending)
        assertFalse(manager.dispatchPrepareMenus())
        assertFalse(manager.dispatchItemSelected())
        manager.dispatchModeChanged(true)
        manager.dispatchWindowStateChanged(true)
        assertTrue(manager.toString().startsWith("FragmentManager{"))
    }

    @Test
    fun menusWaitForCreationAndFollowParentVisibility() {
        val manager = FlowSession()
        store(manager).add(Fragment())
        assertFalse(manager.dispatchCreateMenus())
        assertFalse(manager.dispatchPrepareMenus())
        assertFalse(manager.dispatchItemSelected())

        val hidden = Fragment()
        hidden.menuVisible = false
        // A null parent counts as visible, as does a fragment left at the default menuVisible
        // true; only the hidden fragment gives false.
        assertTrue(FlowSession.isParentMenuVisible(null))
        assertTrue(FlowSession.isParentMenuVisible(Fragment()))
        assertFalse(FlowSession.isParentMenuVisible(hidden))
    }
}

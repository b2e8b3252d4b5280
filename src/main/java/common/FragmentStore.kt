/*
 * Keeps added fragments in insertion order; fragments() returns a snapshot copy.
 */
package common

import fragment.Fragment

class FragmentStore {
    private val added = ArrayList<Fragment?>()

    fun add(fragment: Fragment) {
        added.add(fragment)
    }

    fun fragments(): List<Fragment?> {
        return ArrayList(added)
    }
}

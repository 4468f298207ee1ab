package savedstate

import android.view.View

/**
 * Set the "View Tree Owner" for a given View.
 */
public fun View.set(owner: SavedStateRegistryOwner?) {
    // Passing null sets the tag to null, removing any owner stored on this view.
    setTag(R.id.androidx_savedstate_viewtree_savedstateregistry_owner, owner)
}

/*
 * Wraps a SavedStateRegistry for one owner and enforces call order: attach only while the owner's
 * lifecycle is INITIALIZED, restore before it reaches STARTED, save at any time into the caller's
 * Bundle.
 */
package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle

public class SavedStateRegistryController private constructor(private val owner: SavedStateRegistryOwner) {

    public val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()
    private var isRestored: Boolean = false

    public fun performAttach() {
        val lifecycle: Lifecycle = owner.lifecycle
        // Attaching any later throws IllegalStateException.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) { "Restarter must be created only during owner's initialization stage" }
        lifecycle.a(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        isRestored = true
    }

    public fun performRestore(savedState: Bundle?) {
        // The flag is set only by performAttach, so restore attaches lazily; a first restore while
        // the owner is already CREATED therefore fails the check in performAttach.
        if (!isRestored) {
            performAttach()
        }
        val lifecycle: Lifecycle = owner.lifecycle
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        savedStateRegistry.performRestore(savedState)
    }

    public fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }

    public companion object {
        @JvmStatic
        public fun create(owner: SavedStateRegistryOwner): SavedStateRegistryController =
            SavedStateRegistryController(owner)
    }
}

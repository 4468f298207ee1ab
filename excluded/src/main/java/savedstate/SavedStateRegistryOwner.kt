/*
 * A lifecycle owner that also exposes a SavedStateRegistry.
 */
package savedstate

import lifecycle.LifecycleOwner

public interface SavedStateRegistryOwner : LifecycleOwner {
    
    public val savedStateRegistry: SavedStateRegistry
}

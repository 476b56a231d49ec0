/*
 * Immutable holder of a group name, its blocked flag and the raw list of entries filed under it.
 */
package app.syrivia;

import java.util.List;

/**
 * Saved networks grouped under one name, with the flag that tells whether the name is blocked.
 */
public final class NetworkGroup {
    public final String name;
    public final boolean blocked;
    /**
     * The raw List type means the element types are not checked here; readers cast each element.
     */
    public final List entries;

    /**
     * The given list itself is stored, so later changes to it show here.
     */
    public NetworkGroup(String name, boolean blocked, List entries) {
        this.name = name;
        this.blocked = blocked;
        this.entries = entries;
    }
}

// Stand-in for the Paper server API: the height map the stand-in server asks a generator for.
package org.bukkit;

public enum HeightMap {
    WORLD_SURFACE
}

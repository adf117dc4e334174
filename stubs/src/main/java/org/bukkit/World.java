// Stand-in for the Paper server API: a loaded world, as passed to canSpawn and getFixedSpawnLocation.
package org.bukkit;

import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
}

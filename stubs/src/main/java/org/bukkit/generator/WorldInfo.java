// Stand-in for the Paper server API: the height range of a world being generated.
package org.bukkit.generator;

public interface WorldInfo {
    int getMinHeight();

    int getMaxHeight();
}

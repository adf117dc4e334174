// Stand-in for the Paper server API: the block types the generator places and reads.
package org.bukkit;

public enum Material {
    STONE, ANDESITE, DIORITE, GRANITE, BEDROCK, DEEPSLATE, WATER, AIR, CAVE_AIR, SAND, GRASS_BLOCK, SANDSTONE, DIRT,
    GRAVEL
}

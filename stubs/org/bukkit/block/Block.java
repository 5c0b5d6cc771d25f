/* Stand-in for the Bukkit API's Block: the block at a location, with its world's biome. */
package org.bukkit.block;

import org.bukkit.Location;

public class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Biome getBiome() {
        return location.getWorld().biome;
    }
}

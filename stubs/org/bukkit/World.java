/* Stand-in for the Bukkit API's World: name, weather, biome and a clock that advances each tick. */
package org.bukkit;

import org.bukkit.block.Biome;

public class World {
    private final String name;
    private long fullTime;
    public boolean storm;
    public boolean thundering;
    public Biome biome = Biome.PLAINS;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long fullTime) {
        this.fullTime = fullTime;
    }

    public long getTime() {
        return fullTime % 24000;
    }

    public boolean hasStorm() {
        return storm;
    }

    public boolean isThundering() {
        return thundering;
    }
}

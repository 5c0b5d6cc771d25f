/* Stand-in for the Bukkit API's Material: a few item types with their maximum durability. */
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(0), STONE(0), DIAMOND_SWORD(1561), DIAMOND_HELMET(363), SHIELD(336);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}

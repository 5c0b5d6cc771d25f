/*
 * Stand-in for the Bukkit API's Material: a few item types with their maximum durability, and
 * whether each is also a block. All of them are items, none of them a legacy one.
 */
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(0, true), STONE(0, true), DIAMOND_SWORD(1561, false), DIAMOND_HELMET(363, false), SHIELD(336, false);

    private final short maxDurability;
    private final boolean block;

    Material(int maxDurability, boolean block) {
        this.maxDurability = (short) maxDurability;
        this.block = block;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return true;
    }

    public boolean isLegacy() {
        return false;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}

/* Stand-in for the Bukkit API's ItemStack; its meta is Damageable, as a server's is for every item. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    public final Meta meta = new Meta();

    public static class Meta implements Damageable {
        public Integer customModelData;
        public int damage;

        @Override
        public boolean hasCustomModelData() { return customModelData != null; }
        @Override
        public int getCustomModelData() { return customModelData; }
        @Override
        public int getDamage() { return damage; }
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean hasItemMeta() { return type != Material.AIR; }
    /**
     * Gives the stack's own meta object for any non-AIR type, where Bukkit gives a copy.
     */
    public ItemMeta getItemMeta() { return type != Material.AIR ? meta : null; }
}

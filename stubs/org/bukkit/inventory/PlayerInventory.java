/* Stand-in for the Bukkit API's PlayerInventory: slots 0-35, boots to helmet 36-39, offhand 40. */
package org.bukkit.inventory;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];
    /**
     * This is a public field with no check, while Bukkit's setHeldItemSlot rejects any slot
     * outside 0-8.
     */
    public int heldItemSlot;

    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public ItemStack getItemInMainHand() { return slots[heldItemSlot]; }
    public ItemStack getItemInOffHand() { return slots[40]; }
    public ItemStack getBoots() { return slots[36]; }
    public ItemStack getLeggings() { return slots[37]; }
    public ItemStack getChestplate() { return slots[38]; }
    public ItemStack getHelmet() { return slots[39]; }
}

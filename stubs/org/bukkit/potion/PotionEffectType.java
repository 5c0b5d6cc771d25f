/* Stand-in for the Bukkit API's PotionEffectType: a few effect types, found by key or by name. */
package org.bukkit.potion;

import java.util.List;
import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType POISON = new PotionEffectType("poison");
    /**
     * Only these four types exist here, so getByKey and getByName give null for any other effect
     * that Bukkit knows.
     */
    private static final List<PotionEffectType> ALL = List.of(SPEED, NIGHT_VISION, REGENERATION, POISON);

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        for (PotionEffectType type : ALL) if (type.key.equals(key)) return type;
        return null;
    }

    public static PotionEffectType getByName(String name) {
        return getByKey(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}

/* Stand-in for the Bukkit API's Attribute: the attributes that the plug-in reads, with their defaults. */
package org.bukkit.attribute;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Attribute implements Keyed {
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20.0);
    public static final Attribute ARMOR = new Attribute("armor", 0.0);
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("armor_toughness", 0.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage", 1.0);
    public static final Attribute ATTACK_SPEED = new Attribute("attack_speed", 4.0);
    /**
     * Only these five attributes exist, so any other key gives null, whereas the real registry
     * holds every game attribute.
     */
    private static final List<Attribute> ALL = List.of(MAX_HEALTH, ARMOR, ARMOR_TOUGHNESS, ATTACK_DAMAGE, ATTACK_SPEED);

    private final NamespacedKey key;
    private final double defaultValue;

    private Attribute(String key, double defaultValue) {
        this.key = NamespacedKey.minecraft(key);
        this.defaultValue = defaultValue;
    }

    public static Attribute byKey(NamespacedKey key) {
        for (Attribute attribute : ALL) if (attribute.key.equals(key)) return attribute;
        return null;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}

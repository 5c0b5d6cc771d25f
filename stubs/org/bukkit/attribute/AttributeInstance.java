/* Stand-in for the Bukkit API's AttributeInstance: a base value and no modifiers. */
package org.bukkit.attribute;

public class AttributeInstance {
    private final double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getValue() {
        return baseValue;
    }
}

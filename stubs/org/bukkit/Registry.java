/* Stand-in for the Bukkit API's Registry: attributes looked up by key. */
package org.bukkit;

import org.bukkit.attribute.Attribute;

public interface Registry<T> {
    Registry<Attribute> ATTRIBUTE = Attribute::byKey;

    T get(NamespacedKey key);
}

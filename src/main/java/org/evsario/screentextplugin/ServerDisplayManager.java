package org.evsario.screentextplugin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory registry of text displays shown
 * to each player, organized by player UUID.
 */
public class ServerDisplayManager {
    /**
     * Maps each player to a concurrent set of active display ids.
     */
    private static final Map<UUID, Set<String>> displays = new ConcurrentHashMap<>();

    public static void addDisplay(UUID player, String id) {
        // The id is added inside compute, so a removal of the emptied set can't drop it.
        displays.compute(player, (k, set) -> {
            Set<String> ids = set != null ? set : ConcurrentHashMap.newKeySet();
            ids.add(id);
            return ids;
        });
    }

    public static void removeDisplay(UUID player, String id) {
        // Unlike PluginDisplayPersistence, "all" is matched case-sensitively here, so "ALL" is
        // handled as an ordinary id.
        if ("all".equals(id)) {
            displays.remove(player);
        } else {
            displays.computeIfPresent(player, (k, set) -> {
                set.remove(id);
                // Empty sets are removed, so an absent player and a player with no displays look
                // the same.
                return set.isEmpty() ? null : set;
            });
        }
    }

    public static boolean isDisplayActive(UUID player, String id) {
        Set<String> set = displays.get(player);
        return set != null && set.contains(id);
    }

    public static int getDisplayCount(UUID player) {
        Set<String> set = displays.get(player);
        return set != null ? set.size() : 0;
    }

    public static Set<String> getDisplayIds(UUID player) {
        // For a known player, this returns the live set rather than a copy.
        return displays.getOrDefault(player, Set.of());
    }

    public static void clearPlayer(UUID player) {
        displays.remove(player);
    }
}

/*
 * Keeps a set of texture path strings per player in a shared concurrent map, filled from
 * pipe-joined strings by add and reset, read or dropped by the other methods.
 */
package org.evsario.screentextplugin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speichert Texturpfade pro Spieler.
 */
final class ClientTextureRegistry {

    private static final int MAX_PATHS_PER_PLAYER = 5000;
    private static final Map<UUID, Set<String>> texturesByPlayer = new ConcurrentHashMap<>();

    private ClientTextureRegistry() {
    }

    static void clear(UUID playerUuid) {
        texturesByPlayer.put(playerUuid, ConcurrentHashMap.newKeySet());
    }

    static void add(UUID playerUuid, String joinedPaths) {
        Set<String> paths = texturesByPlayer.computeIfAbsent(playerUuid, ignored -> ConcurrentHashMap.newKeySet());
        // Each segment is trimmed; empty ones and ones containing a space or semicolon are
        // skipped, and processing stops once the set holds MAX_PATHS_PER_PLAYER entries.
        for (String path : joinedPaths.split("\\|")) {
            if (paths.size() >= MAX_PATHS_PER_PLAYER) {                 return;             }             String trimmed = path.trim();
            if (!trimmed.isEmpty() && trimmed.indexOf(' ') < 0 && trimmed.indexOf(';') < 0) {                 paths.add(trimmed);
            }
        }
    }

    static Set<String> get(UUID playerUuid) {
        // Unknown players get an immutable empty set.
        return texturesByPlayer.getOrDefault(playerUuid, Set.of());
    }

    static void remove(UUID playerUuid) {
        texturesByPlayer.remove(playerUuid);
    }
}

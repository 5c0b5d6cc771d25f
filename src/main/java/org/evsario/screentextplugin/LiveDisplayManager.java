/*
 * Tracks display payload templates that contain placeholders, per player and server-wide, and runs
 * a repeating task that resolves them for each player and sends a result only when it differs from
 * the last one sent. Both kinds share one per-player cache of resolved payloads, with global
 * entries keyed as "global_" plus the display id. Each tick also drops timer displays whose timer
 * has finished. Players marked as joining are skipped for global displays until markJoinSynced is
 * called, and stopTask cancels the task and empties all state.
 */
package org.evsario.screentextplugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Hält aktive Displays mit Platzhaltern, die zyklisch ausgewertet und bei
 * Änderungen neu an den Client gesendet werden.
 * <p>
 * Abgelaufene Timer-Displays werden dabei serverseitig entfernt.
 */
public class LiveDisplayManager {

    /**
     * Player id to display id to raw template; only templates containing a percent sign are kept
     * here.
     */
    private static final Map<UUID, Map<String, String>> liveDisplays = new ConcurrentHashMap<>();
    /**
     * Last resolved payload sent per player, keyed by display id or by "global_" plus a global id;
     * comparing against it suppresses repeated sends of the same text.
     */
    private static final Map<UUID, Map<String, String>> lastResolved = new ConcurrentHashMap<>();

    /**
     * Global display id to template, resolved separately for each online player.
     */
    private static final Map<String, String> globalLiveDisplays = new ConcurrentHashMap<>();
    // Spieler, die gerade joinen und noch nicht vollständig synchronisiert wurden
    private static final Set<UUID> pendingJoin = ConcurrentHashMap.newKeySet();

    /**
     * Single running timer task; null when stopped or never started, which lets startTask detect a
     * repeated call.
     */
    private static BukkitRunnable updateTask;

    public static void register(UUID player, String displayId, String payloadTemplate) {
        // Nur speichern, wenn der Payload Platzhalter enthält
        if (!payloadTemplate.contains("%")) return;
        liveDisplays.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(displayId, payloadTemplate);
    }

    public static void registerGlobal(String displayId, String payloadTemplate) {
        // Nur speichern, wenn der Payload Platzhalter enthält
        if (!payloadTemplate.contains("%")) return;
        globalLiveDisplays.put(displayId, payloadTemplate);
    }

    public static void unregister(UUID player, String displayId) {
        // The id "all" acts as a wildcard and drops the player's whole template map and cache.
        if ("all".equals(displayId)) {
            liveDisplays.remove(player);
            lastResolved.remove(player);
        } else {
            Map<String, String> map = liveDisplays.get(player);
            if (map != null) {
                map.remove(displayId);
                // Empty maps are removed so the update task stops visiting the player.
                if (map.isEmpty()) liveDisplays.remove(player);
            }
            Map<String, String> cache = lastResolved.get(player);
            if (cache != null) {
                cache.remove(displayId);
                if (cache.isEmpty()) lastResolved.remove(player);
            }
        }
    }

    public static void unregisterGlobal(String displayId) {
        if ("all".equals(displayId)) {
            globalLiveDisplays.clear();
            // Cached global results live in each player's cache under the "global_" prefix, so
            // they are purged there too; otherwise a re-registered global with an unchanged result
            // would not be resent.
            for (Map<String, String> cache : lastResolved.values()) {
                cache.keySet().removeIf(k -> k.startsWith("global_"));
            }
        } else {
            globalLiveDisplays.remove(displayId);
            for (Map<String, String> cache : lastResolved.values()) {
                cache.remove("global_" + displayId);
            }
        }
    }

    /** Entfernt alle Einträge für einen Spieler (z.B. beim Disconnect). */
    public static void clearPlayer(UUID player) {
        liveDisplays.remove(player);
        lastResolved.remove(player);
        // Also clears the join mark so a reconnect starts without it.
        pendingJoin.remove(player);
    }

    /** Markiert einen Spieler als "joining" – globale Displays noch nicht endgültig gesendet. */
    public static void markJoinPending(UUID player) {
        pendingJoin.add(player);
    }

    /** Entfernt den Join-Pending-Status für einen Spieler (nach vollständigem Sync). */
    public static void markJoinSynced(UUID player) {
        pendingJoin.remove(player);
    }

    /**
     * Aktualisiert die Position/Scale/Rotation im gespeicherten Payload.
     */
    public static void updatePayloadPosition(UUID player, String displayId,
            String newPosX, String newPosY, String newScale, String newRotation) {
        Map<String, String> map = liveDisplays.get(player);
        if (map == null || !map.containsKey(displayId)) return;
        String template = map.get(displayId);
        // The cached resolved value is left alone; if the coordinates differ, the resolved text no
        // longer matches the cache and the next tick resends it.
        String updated = replacePositionInPayload(template, newPosX, newPosY, newScale, newRotation);
        map.put(displayId, updated);
    }

    public static void updateGlobalPayloadPosition(String displayId,
            String newPosX, String newPosY, String newScale, String newRotation) {
        if (!globalLiveDisplays.containsKey(displayId)) return;
        String template = globalLiveDisplays.get(displayId);
        String updated = replacePositionInPayload(template, newPosX, newPosY, newScale, newRotation);
        globalLiveDisplays.put(displayId, updated);
    }

    private static String replacePositionInPayload(String payload, String newPosX, String newPosY, String newScale, String newRotation) {
        // Limit 7 keeps any further semicolons inside the last field, e.g. "t;id;1;2;1;0;a;b"
        // gives seven parts with "a;b" last; fields 2 to 5 are replaced and joined back.
        String[] parts = payload.split(";", 7);
        if (parts.length >= 7) {
            parts[2] = newPosX;
            parts[3] = newPosY;
            parts[4] = newScale;
            parts[5] = newRotation;
            return String.join(";", parts);
        }
        // Payloads with fewer than seven fields are returned unchanged.
        return payload;
    }

    public static void startTask(ScreenTextPlugin plugin) {
        // Repeated calls are ignored while a task is set.
        if (updateTask != null) return;

        final boolean hasPAPI = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        // Without PlaceholderAPI no task starts, so registered templates are never resolved or
        // sent by this class.
        if (!hasPAPI) return;

        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Scratch lists reused across iterations, cleared per player or per pass.
                List<String> expiredPerPlayer = new ArrayList<>();
                List<String> expiredGlobal = new ArrayList<>();

                // 1) Spielerspezifische Displays
                for (Map.Entry<UUID, Map<String, String>> entry : liveDisplays.entrySet()) {
                    Player player = Bukkit.getPlayer(entry.getKey());
                    // Offline players are skipped but their templates and cache are kept, not
                    // removed.
                    if (player == null || !player.isOnline()) continue;

                    UUID uuid = entry.getKey();
                    Map<String, String> cache = lastResolved.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());

                    // Abgelaufene Timer sammeln
                    expiredPerPlayer.clear();
                    for (Map.Entry<String, String> displayEntry : entry.getValue().entrySet()) {
                        String displayId = displayEntry.getKey();
                        String template = displayEntry.getValue();

                        // Finished timers are only collected here and removed after the loop over
                        // this player's displays.
                        if (isExpiredTimer(template, displayId, uuid)) {
                            expiredPerPlayer.add(displayId);
                            continue;
                        }

                        // Platzhalter auswerten und nur bei Änderung senden
                        String resolved = ScreenTextPlugin.resolveClientSafePlaceholders(player, template);
                        String previous = cache.get(displayId);
                        // A null previous value counts as changed, so each display is sent on its
                        // first tick.
                        if (!resolved.equals(previous)) {
                            cache.put(displayId, resolved);
                            sendPayload(plugin, player, resolved);
                        }
                    }

                    // Abgelaufene Displays entfernen
                    for (String expId : expiredPerPlayer) {
                        entry.getValue().remove(expId);
                        cache.remove(expId);
                        // Expiry also deletes the display from persistence and from the
                        // server-side display manager.
                        PluginDisplayPersistence.removeDisplay(uuid, expId);
                        ServerDisplayManager.removeDisplay(uuid, expId);
                    }

                    // Leere Map aufräumen
                    if (entry.getValue().isEmpty()) {
                        // Removing the current entry while iterating is permitted because
                        // ConcurrentHashMap iterators are weakly consistent.
                        liveDisplays.remove(entry.getKey());
                        lastResolved.remove(entry.getKey());
                    }
                }

                // 2) Globale Displays
                if (!globalLiveDisplays.isEmpty()) {
                    // Abgelaufene globale Timer sammeln
                    expiredGlobal.clear();
                    for (Map.Entry<String, String> globalEntry : globalLiveDisplays.entrySet()) {
                        String displayId = globalEntry.getKey();
                        String template = globalEntry.getValue();
                        // Expiry of globals is checked once per tick, not once per player.
                        if (isExpiredGlobalTimer(template, displayId)) {
                            expiredGlobal.add(displayId);
                        }
                    }

                    // Abgelaufene globale Displays server-weit entfernen
                    for (String expId : expiredGlobal) {
                        globalLiveDisplays.remove(expId);
                        PluginDisplayPersistence.removeGlobalDisplay(expId);
                        ServerTimerManager.removeGlobalTimer(expId);
                        // Auch aus allen Spieler-Caches entfernen
                        for (Map<String, String> cache : lastResolved.values()) {
                            cache.remove("global_" + expId);
                        }
                        // Server-Displays für alle Spieler entfernen
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            ServerDisplayManager.removeDisplay(p.getUniqueId(), expId);
                        }
                    }

                    // Globale Displays für jeden Spieler auswerten,
                    // Spieler im Join-Prozess überspringen
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        UUID uuid = player.getUniqueId();
                        // Joining players get no global sends until markJoinSynced; their cached
                        // global entries stay untouched meanwhile.
                        if (pendingJoin.contains(uuid)) continue;

                        // Created lazily so players with only global displays still get a cache.
                        Map<String, String> cache = lastResolved.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
                        Map<String, String> ownTemplates = liveDisplays.get(uuid);

                        for (Map.Entry<String, String> globalEntry : globalLiveDisplays.entrySet()) {
                            String displayId = globalEntry.getKey();
                            String template = globalEntry.getValue();

                            // Überspringen wenn dieser Spieler eine eigene per-Player-Version hat
                            if (ownTemplates != null && ownTemplates.containsKey(displayId)) continue;

                            String resolved = ScreenTextPlugin.resolveClientSafePlaceholders(player, template);
                            // The prefix keeps a global id apart from a per-player display of the
                            // same id in the shared cache.
                            String cacheKey = "global_" + displayId;
                            String previous = cache.get(cacheKey);
                            if (!resolved.equals(previous)) {
                                cache.put(cacheKey, resolved);
                                sendPayload(plugin, player, resolved);
                            }
                        }
                    }
                }
            }
        };
        // Runs every 2 server ticks after a 2-tick delay, on the main thread as Bukkit's
        // runTaskTimer does.
        updateTask.runTaskTimer(plugin, 2L, 2L);
    }

    /**
     * Prüft ob ein Payload ein abgelaufener per-Player-Timer ist.
     */
    private static boolean isExpiredTimer(String template, String displayId, UUID player) {
        if (!template.startsWith("timer;")) return false;
        ServerTimerManager.TimerInfo info =
            ServerTimerManager.getTimerOrGlobal(player, displayId);
        // Only templates starting with "timer;" are checked, and a missing timer counts as not
        // finished, so the display stays.
        return info != null && info.isFinished();
    }

    /**
     * Prüft ob ein Payload ein abgelaufener globaler Timer ist.
     */
    private static boolean isExpiredGlobalTimer(String template, String displayId) {
        if (!template.startsWith("timer;")) return false;
        ServerTimerManager.TimerInfo info =
            ServerTimerManager.getGlobalTimer(displayId);
        return info != null && info.isFinished();
    }

    public static void stopTask() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        // Stopping also discards every registered template and cache, so displays must be
        // registered again once the task restarts.
        liveDisplays.clear();
        globalLiveDisplays.clear();
        lastResolved.clear();
        pendingJoin.clear();
    }

    static void sendPayload(ScreenTextPlugin plugin, Player player, String payload) {
        byte[] stringBytes = payload.getBytes(StandardCharsets.UTF_8);

        // Längen-Präfix als VarInt schreiben (Standard MC-Protokoll)
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Example: a 300-byte payload gives 0xAC (low seven bits 0x2C plus the continuation bit)
        // and then 0x02, since 300 >>> 7 is 2.
        int value = stringBytes.length;
        while (true) {
            if ((value & ~0x7F) == 0) {
                baos.write(value);
                break;
            }
            baos.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        baos.write(stringBytes, 0, stringBytes.length);
        // The message is the length-prefixed UTF-8 string, sent on the plugin's channel.
        player.sendPluginMessage(plugin, plugin.getChannel(), baos.toByteArray());
    }
}

/*
 * Keeps text-display entries for each player and for everyone in memory, and mirrors every change
 * to YAML files under a "displays" folder: one file per player UUID, plus a global file and a
 * removals file. init loads the removals and global entries, drops timer entries that can no
 * longer be resumed and hands the rest to ServerTimerManager. loadPlayer and unloadPlayer then
 * bring one player's entries in and out of memory. Each mutator edits the in-memory map first and
 * rewrites the matching file at once, under a single lock that serializes disk access. Every saved
 * entry and every global removal carries a strictly increasing stamp, and loadPlayer uses these
 * stamps to discard player entries created before a later global removal of the same id or of
 * "all".
 */
package org.evsario.screentextplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Static-only holder; the private constructor blocks instances, and all state lives in the static
 * maps below.
 */
public final class PluginDisplayPersistence {

    private static final String DEFAULT_ANIM_PRESET = "NONE";
    private static final String DEFAULT_MOVE_COLOR = "none";
    /**
     * Matches one to six digits followed by one or two ":nn" groups, for example "5:07" or
     * "123:04:09"; withTimerSeconds rewrites the last such token.
     */
    private static final Pattern TIME_TOKEN_PATTERN =
            Pattern.compile("\\d{1,6}:\\d{2}:\\d{2}|\\d{1,6}:\\d{2}");
    /**
     * Holds only players loaded through loadPlayer or written through saveDisplay; a player's map
     * is removed once it becomes empty, so a missing key means no entries in memory.
     */
    private static final Map<UUID, Map<String, StoredEntry>> playerEntries = new ConcurrentHashMap<>();
    private static final Map<String, StoredEntry> globalEntries = new ConcurrentHashMap<>();
    /**
     * Maps a removed global id, or "all", to the stamp of its removal; it persists in removals.yml
     * and filters player files when they load.
     */
    private static final Map<String, Long> globalRemovals = new ConcurrentHashMap<>();
    /**
     * Highest stamp handed out or read from disk, so new stamps always exceed any savedAt or
     * removal time already stored.
     */
    private static final AtomicLong lastStamp = new AtomicLong();
    /**
     * Guards file reads and writes; Java locks are reentrant, so the loaders may call the save
     * methods while holding it.
     */
    private static final Object IO_LOCK = new Object();

    /**
     * Set by init; until then ensureDisplaysFolder does nothing and the file fields stay null.
     */
    private static File displaysFolder;
    private static File globalFile;
    private static File removalsFile;
    private static Logger logger;

    private PluginDisplayPersistence() {
    }

    /**
     * Mutable record of one display as written to YAML; payload is a semicolon-separated string,
     * originalPayload keeps the payload from before the first move so it can be restored, and
     * savedAt is the stamp compared against global removals.
     */
    public static final class StoredEntry {
        public String type;
        public String payload;
        public String originalPayload;
        public String animPreset;
        public String moveColor;
        public long savedAt;
        /**
         * Set only for entries of type "timer", and null there too when no timer info was given.
         */
        public StoredTimer timer;

        public StoredEntry() {
        }

        public StoredEntry(String type, String payload, String originalPayload,
                           String animPreset, String moveColor) {
            this.type = type;
            this.payload = payload;
            this.originalPayload = originalPayload;
            this.animPreset = animPreset;
            this.moveColor = moveColor;
        }
    }

    /**
     * Plain snapshot of a ServerTimerManager.TimerInfo, kept as simple fields so writeEntries and
     * loadEntries can store it in YAML.
     */
    public static final class StoredTimer {
        public long startTime;
        public long totalDurationMs;
        public String customText;
        public boolean stopped;
        public long stopTime;
        public long pausedDurationMs;

        /**
         * Returns null for null input, so newEntry can pass a missing timer straight through.
         */
        static StoredTimer of(ServerTimerManager.TimerInfo info) {
            if (info == null) {
                return null;
            }
            StoredTimer stored = new StoredTimer();
            stored.startTime = info.startTime;
            stored.totalDurationMs = info.totalDurationMs;
            stored.customText = info.customText;
            stored.stopped = info.isStopped();
            stored.stopTime = info.getStopTime();
            stored.pausedDurationMs = info.getPausedDurationMs();
            return stored;
        }

        /**
         * Builds a new TimerInfo from the stored fields for restoring a timer.
         */
        ServerTimerManager.TimerInfo toTimerInfo() {
            return new ServerTimerManager.TimerInfo(
                    startTime, totalDurationMs, customText,
                    stopped, stopTime, pausedDurationMs
            );
        }
    }

    /**
     * Sets the paths and logger, then rebuilds global state from disk; the disk methods resolve
     * their files from the fields set here.
     */
    public static void init(File dataFolder, Logger pluginLogger) {
        logger = pluginLogger;
        displaysFolder = new File(dataFolder, "displays");
        globalFile = new File(displaysFolder, "global.yml");
        removalsFile = new File(displaysFolder, "removals.yml");

        synchronized (IO_LOCK) {
            try {
                // Failure is logged and loading goes on.
                if (!displaysFolder.exists() && !displaysFolder.mkdirs()) {
                    log(Level.WARNING, "Failed to create displays folder: "
                            + displaysFolder.getAbsolutePath(), null);
                }
            } catch (Exception e) {
                log(Level.WARNING, "Failed to initialize displays folder", e);
            }

            // Clearing before loading makes a second init replace the earlier state instead of
            // merging with it.
            globalRemovals.clear();
            loadRemovalsFromDisk();
            globalEntries.clear();
            loadGlobalFromDisk();
            boolean changed = false;
            // Global timers that are neither stopped nor left with at least one second are pruned
            // here; the survivors restart through ServerTimerManager.restoreGlobalTimer under
            // their id.
            Iterator<Map.Entry<String, StoredEntry>> it =
                    globalEntries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, StoredEntry> e = it.next();
                if (!isTimerEntry(e.getValue())) {
                    continue;
                }
                ServerTimerManager.TimerInfo info = restorableTimer(e.getValue());
                if (info == null) {
                    // A timer-type entry with no stored timer also lands here, since
                    // restorableTimer returns null for it.
                    it.remove();
                    changed = true;
                    continue;
                }
                ServerTimerManager.restoreGlobalTimer(e.getKey(), info);
            }
            // The global file is rewritten only when something was pruned, so a clean start leaves
            // it untouched.
            if (changed) {
                saveGlobalToDisk();
            }
        }
    }

    /**
     * Returns null both for a player not in memory and for an unknown id.
     */
    public static StoredEntry getEntry(UUID player, String id) {
        Map<String, StoredEntry> entries = playerEntries.get(player);
        return entries != null ? entries.get(id) : null;
    }

    public static StoredEntry getGlobalEntry(String id) {
        return globalEntries.get(id);
    }

    /**
     * Read-only view of the live map, so later changes show through; players not in memory get an
     * empty map.
     */
    public static Map<String, StoredEntry> getEntries(UUID player) {
        Map<String, StoredEntry> entries = playerEntries.get(player);
        return entries != null ? Collections.unmodifiableMap(entries)
                : Collections.emptyMap();
    }

    public static Map<String, StoredEntry> getGlobalEntries() {
        return Collections.unmodifiableMap(globalEntries);
    }

    /**
     * Replaces any entry with the same id. This also clears its originalPayload and move settings,
     * and gives it a fresh stamp so it survives global removals made before now. The whole player
     * file is then rewritten.
     */
    public static void saveDisplay(UUID player, String id, String type,
                                   String payload, ServerTimerManager.TimerInfo timer) {
        Map<String, StoredEntry> entries = playerEntries.computeIfAbsent(
                player, ignored -> new ConcurrentHashMap<>());
        entries.put(id, newEntry(type, payload, timer));
        savePlayerToDisk(player, entries);
    }

    public static void saveGlobalDisplay(String id, String type,
                                         String payload,
                                         ServerTimerManager.TimerInfo timer) {
        globalEntries.put(id, newEntry(type, payload, timer));
        saveGlobalToDisk();
    }

    /**
     * Only updates an existing timer-type entry for a player in memory; a null timer or any other
     * entry is ignored without writing.
     */
    public static void updateTimerState(UUID player, String id,
                                        ServerTimerManager.TimerInfo timer) {
        Map<String, StoredEntry> entries = playerEntries.get(player);
        StoredEntry entry = entries != null ? entries.get(id) : null;
        if (timer == null || !isTimerEntry(entry)) {
            return;
        }
        entry.timer = StoredTimer.of(timer);
        savePlayerToDisk(player, entries);
    }

    public static void updateGlobalTimerState(String id,
                                              ServerTimerManager.TimerInfo timer) {
        StoredEntry entry = globalEntries.get(id);
        if (timer == null || !isTimerEntry(entry)) {
            return;
        }
        entry.timer = StoredTimer.of(timer);
        saveGlobalToDisk();
    }

    /**
     * The id "all" (any case) clears the player. When the last entry goes, entries becomes null,
     * so savePlayerToDisk deletes the file instead of writing an empty one.
     */
    public static void removeDisplay(UUID player, String id) {
        Map<String, StoredEntry> entries = playerEntries.get(player);
        // "all" goes on even with nothing in memory, so the player's file on disk is still
        // deleted.
        if (entries == null && !"all".equalsIgnoreCase(id)) {
            return;
        }

        if ("all".equalsIgnoreCase(id)) {
            if (entries != null) {
                entries.clear();
            }
            playerEntries.remove(player);
        } else if (entries != null) {
            entries.remove(id);
            if (entries.isEmpty()) {
                playerEntries.remove(player);
                entries = null;
            }
        }
        savePlayerToDisk(player, entries);
    }

    /**
     * Records the removal with a new stamp, so the same id in player files saved earlier is
     * dropped when those players next load.
     */
    public static void removeGlobalDisplay(String id) {
        long stamp = nextStamp();
        // For "all" the older per-id stamps are dropped: loadPlayer takes the larger of the "all"
        // stamp and the per-id stamp, and the new "all" stamp is above all of them.
        if ("all".equalsIgnoreCase(id)) {
            globalEntries.clear();
            globalRemovals.clear();
            globalRemovals.put("all", stamp);
        } else {
            globalEntries.remove(id);
            globalRemovals.put(id, stamp);
        }
        saveGlobalToDisk();
        // Both files are written: global.yml loses the entry and removals.yml keeps the stamp.
        saveRemovalsToDisk();
    }

    /**
     * Replaces the player's in-memory entries with the file contents, filtering out entries
     * superseded by global removals and dead timers, and restarts each surviving timer through
     * ServerTimerManager.restoreTimer.
     */
    public static void loadPlayer(UUID player) {
        synchronized (IO_LOCK) {
            try {
                ensureDisplaysFolder();
                File file = getPlayerFile(player);
                if (!file.exists()) {
                    playerEntries.remove(player);
                    return;
                }

                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                Map<String, StoredEntry> entries = loadEntries(yaml);
                long removedAllAt = globalRemovals.getOrDefault("all", 0L);
                boolean changed = false;
                Iterator<Map.Entry<String, StoredEntry>> it =
                        entries.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, StoredEntry> e = it.next();
                    StoredEntry entry = e.getValue();
                    // Entries saved before a matching global removal are dropped
                    long removedAt = Math.max(removedAllAt,
                            globalRemovals.getOrDefault(e.getKey(), 0L));
                    // Example: "welcome" removed globally at stamp 5000; a player entry "welcome"
                    // with savedAt 4000 is dropped, while one with savedAt 6000 stays. An entry
                    // missing savedAt reads as 0 and is dropped by any removal of its id or of
                    // "all".
                    if (entry.savedAt < removedAt) {
                        it.remove();
                        changed = true;
                        continue;
                    }
                    if (!isTimerEntry(entry)) {
                        continue;
                    }
                    ServerTimerManager.TimerInfo info = restorableTimer(entry);
                    if (info == null) {
                        it.remove();
                        changed = true;
                    } else {
                        ServerTimerManager.restoreTimer(
                                player, e.getKey(), info);
                    }
                }
                if (entries.isEmpty()) {
                    playerEntries.remove(player);
                } else {
                    playerEntries.put(player, entries);
                }
                // Rewrites the file only when filtering removed something; if every entry went,
                // savePlayerToDisk deletes it.
                if (changed) {
                    savePlayerToDisk(player, entries);
                }
            } catch (Exception e) {
                log(Level.WARNING,
                        "Failed to load displays for player " + player, e);
            }
        }
    }

    /**
     * Drops the in-memory copy without saving; every mutator here has already written its change
     * to disk.
     */
    public static void unloadPlayer(UUID player) {
        playerEntries.remove(player);
    }

    /**
     * Moves an entry by rewriting payload fields 2 to 5 and stores the given animation preset and
     * move color, with null or blank values turned into the defaults.
     */
    public static void updatePayloadPosition(UUID player, String id,
                                             String newPosX, String newPosY,
                                             String newScale, String newRotation,
                                             String animPreset, String moveColor) {
        Map<String, StoredEntry> entries = playerEntries.get(player);
        if (entries == null) {
            return;
        }
        StoredEntry entry = entries.get(id);
        if (entry == null || entry.payload == null) {
            return;
        }
        // The original is captured only on the first move, so after several moves
        // resetPayloadToOriginal still returns the payload from before any of them.
        if (entry.originalPayload == null) {
            entry.originalPayload = entry.payload;
        }
        entry.payload = replacePosition(
                entry.payload, newPosX, newPosY, newScale, newRotation
        );
        entry.animPreset = defaultAnimPreset(animPreset);
        entry.moveColor = defaultMoveColor(moveColor);
        savePlayerToDisk(player, entries);
    }

    public static void updateGlobalPayloadPosition(String id,
                                                   String newPosX, String newPosY,
                                                   String newScale, String newRotation,
                                                   String animPreset, String moveColor) {
        StoredEntry entry = globalEntries.get(id);
        if (entry == null || entry.payload == null) {
            return;
        }
        if (entry.originalPayload == null) {
            entry.originalPayload = entry.payload;
        }
        entry.payload = replacePosition(
                entry.payload, newPosX, newPosY, newScale, newRotation
        );
        entry.animPreset = defaultAnimPreset(animPreset);
        entry.moveColor = defaultMoveColor(moveColor);
        saveGlobalToDisk();
    }

    /**
     * Restores the pre-move payload and the default settings, then clears originalPayload; an
     * entry that was never moved has no original and is left unchanged.
     */
    public static void resetPayloadToOriginal(UUID player, String id) {
        Map<String, StoredEntry> entries = playerEntries.get(player);
        if (entries == null) {
            return;
        }
        StoredEntry entry = entries.get(id);
        if (entry == null || entry.originalPayload == null) {
            return;
        }
        entry.payload = entry.originalPayload;
        entry.originalPayload = null;
        entry.animPreset = DEFAULT_ANIM_PRESET;
        entry.moveColor = DEFAULT_MOVE_COLOR;
        savePlayerToDisk(player, entries);
    }

    public static void resetGlobalPayloadToOriginal(String id) {
        StoredEntry entry = globalEntries.get(id);
        if (entry == null || entry.originalPayload == null) {
            return;
        }
        entry.payload = entry.originalPayload;
        entry.originalPayload = null;
        entry.animPreset = DEFAULT_ANIM_PRESET;
        entry.moveColor = DEFAULT_MOVE_COLOR;
        saveGlobalToDisk();
    }

    /**
     * Rewrites the time shown in field 16 of the payload as hh:mm:ss for the given seconds;
     * payloads with fewer than 17 fields, or with no time token in that field, come back
     * unchanged.
     */
    public static String withTimerSeconds(String payload, long totalSeconds) {
        if (payload == null) {
            return null;
        }

        // The limit of 17 keeps any further semicolons inside field 16, so joining restores the
        // rest of the payload as it was.
        String[] parts = payload.split(";", 17);
        if (parts.length < 17) {
            return payload;
        }

        // Replace the last time token in the timer field
        String timerData = parts[16];
        Matcher matcher = TIME_TOKEN_PATTERN.matcher(timerData);
        int start = -1;
        int end = -1;
        // Only the last match is kept; the pattern tries the three-part form first, so "1:00 then
        // 12:30:00" yields "12:30:00" as the token to replace.
        while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
        }
        if (start < 0) {
            return payload;
        }

        // Example: 3725 seconds gives 01:02:05, a negative value gives 00:00:00, and 360000 gives
        // 100:00:00, since hours are not capped at two digits.
        long seconds = Math.max(0, totalSeconds);
        String time = String.format(
                "%02d:%02d:%02d",
                seconds / 3600,
                (seconds % 3600) / 60,
                seconds % 60
        );
        parts[16] = timerData.substring(0, start) + time
                + timerData.substring(end);
        return String.join(";", parts);
    }

    /**
     * Builds a fresh entry with the default preset and color, no original payload and a new stamp.
     */
    private static StoredEntry newEntry(String type, String payload,
                                        ServerTimerManager.TimerInfo timer) {
        StoredEntry entry = new StoredEntry(
                type, payload, null, DEFAULT_ANIM_PRESET, DEFAULT_MOVE_COLOR
        );
        entry.savedAt = nextStamp();
        if ("timer".equalsIgnoreCase(type)) {
            entry.timer = StoredTimer.of(timer);
        }
        return entry;
    }

    private static boolean isTimerEntry(StoredEntry entry) {
        return entry != null && "timer".equalsIgnoreCase(entry.type);
    }

    /**
     * Returns the timer to resume, or null when there is no stored timer or a running timer has
     * under one second left; stopped timers are kept whatever their remaining time.
     */
    private static ServerTimerManager.TimerInfo restorableTimer(
            StoredEntry entry) {
        if (entry.timer == null) {
            return null;
        }
        ServerTimerManager.TimerInfo info = entry.timer.toTimerInfo();
        if (info.isStopped() || info.getRemainingMs() >= 1000L) {
            return info;
        }
        return null;
    }

    // Strictly increasing timestamp, even for calls within the same millisecond
    private static long nextStamp() {
        long now = System.currentTimeMillis();
        // Example: if lastStamp is 0, two calls at clock time 1000 give 1000 and then 1001; if the
        // clock steps back, stamps keep rising from the previous value.
        return lastStamp.updateAndGet(previous -> Math.max(now, previous + 1));
    }

    /**
     * Fields 2 to 5 receive the new x, y, scale and rotation values; payloads with fewer than six
     * fields are returned unchanged.
     */
    private static String replacePosition(String payload, String newPosX,
                                          String newPosY, String newScale,
                                          String newRotation) {
        String[] parts = payload.split(";");
        if (parts.length >= 6) {
            parts[2] = newPosX;
            parts[3] = newPosY;
            parts[4] = newScale;
            parts[5] = newRotation;
            return String.join(";", parts);
        }
        return payload;
    }

    /**
     * A null or empty map deletes the player's file rather than writing an empty one; exceptions
     * are logged, not thrown to the caller.
     */
    private static void savePlayerToDisk(UUID player,
                                         Map<String, StoredEntry> entries) {
        synchronized (IO_LOCK) {
            try {
                ensureDisplaysFolder();
                File file = getPlayerFile(player);
                if (entries == null || entries.isEmpty()) {
                    if (file.exists() && !file.delete()) {
                        log(Level.WARNING,
                                "Failed to delete display file for player "
                                        + player + ": " + file.getAbsolutePath(), null);
                    }
                    return;
                }
                YamlConfiguration yaml = new YamlConfiguration();
                writeEntries(yaml, entries);
                yaml.save(file);
            } catch (Exception e) {
                log(Level.WARNING,
                        "Failed to save displays for player " + player, e);
            }
        }
    }

    /**
     * Same rule for the global file: with no global entries, there is no file.
     */
    private static void saveGlobalToDisk() {
        synchronized (IO_LOCK) {
            try {
                ensureDisplaysFolder();
                if (globalEntries.isEmpty()) {
                    if (globalFile.exists() && !globalFile.delete()) {
                        log(Level.WARNING,
                                "Failed to delete global displays file: "
                                        + globalFile.getAbsolutePath(), null);
                    }
                    return;
                }
                YamlConfiguration yaml = new YamlConfiguration();
                writeEntries(yaml, globalEntries);
                yaml.save(globalFile);
            } catch (Exception e) {
                log(Level.WARNING, "Failed to save global displays", e);
            }
        }
    }

    /**
     * Writes removals as a list of id and stamp pairs; unlike the entry files, this file is
     * written even when the list is empty.
     */
    private static void saveRemovalsToDisk() {
        synchronized (IO_LOCK) {
            try {
                ensureDisplaysFolder();
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<String, Long> e : globalRemovals.entrySet()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("id", e.getKey());
                    item.put("at", e.getValue());
                    list.add(item);
                }
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.set("removed", list);
                yaml.save(removalsFile);
            } catch (Exception e) {
                log(Level.WARNING, "Failed to save display removals", e);
            }
        }
    }

    /**
     * Adds to whatever globalEntries already holds, which is why init clears the map first.
     */
    private static void loadGlobalFromDisk() {
        try {
            ensureDisplaysFolder();
            if (globalFile == null || !globalFile.exists()) {
                return;
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(globalFile);
            globalEntries.putAll(loadEntries(yaml));
        } catch (Exception e) {
            log(Level.WARNING, "Failed to load global displays", e);
        }
    }

    /**
     * Items whose stamp is not a number are skipped; each loaded stamp also raises lastStamp.
     */
    private static void loadRemovalsFromDisk() {
        try {
            if (removalsFile == null || !removalsFile.exists()) {
                return;
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(removalsFile);
            for (Map<?, ?> item : yaml.getMapList("removed")) {
                Object id = item.get("id");
                Object at = item.get("at");
                if (id != null && at instanceof Number number) {
                    globalRemovals.put(id.toString(), number.longValue());
                    lastStamp.accumulateAndGet(number.longValue(), Math::max);
                }
            }
        } catch (Exception e) {
            log(Level.WARNING, "Failed to load display removals", e);
        }
    }

    /**
     * Reads each top-level section as one entry keyed by id; sections missing a type or payload
     * are skipped, and a blank preset or color reads as the default.
     */
    private static Map<String, StoredEntry> loadEntries(YamlConfiguration yaml) {
        Map<String, StoredEntry> loaded = new ConcurrentHashMap<>();
        for (String id : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            StoredEntry entry = new StoredEntry();
            entry.type = section.getString("type");
            entry.payload = section.getString("payload");
            entry.originalPayload = section.getString("originalPayload");
            entry.animPreset = defaultAnimPreset(section.getString("animPreset"));
            entry.moveColor = defaultMoveColor(section.getString("moveColor"));
            entry.savedAt = section.getLong("savedAt", 0);
            // Raised before the type and payload check, so even skipped sections lift lastStamp.
            lastStamp.accumulateAndGet(entry.savedAt, Math::max);
            ConfigurationSection timerSection =
                    section.getConfigurationSection("timer");
            if (timerSection != null) {
                StoredTimer timer = new StoredTimer();
                timer.startTime = timerSection.getLong("startTime");
                timer.totalDurationMs = timerSection.getLong("totalDurationMs");
                timer.customText = timerSection.getString("customText", "");
                timer.stopped = timerSection.getBoolean("stopped");
                timer.stopTime = timerSection.getLong("stopTime");
                timer.pausedDurationMs =
                        timerSection.getLong("pausedDurationMs");
                entry.timer = timer;
            }
            if (entry.type == null || entry.payload == null) {
                continue;
            }
            loaded.put(id, entry);
        }
        return loaded;
    }

    /**
     * Writes one section per id in the layout loadEntries reads; entries without a timer get no
     * timer section.
     */
    private static void writeEntries(YamlConfiguration yaml,
                                     Map<String, StoredEntry> entries) {
        for (Map.Entry<String, StoredEntry> mapEntry : entries.entrySet()) {
            String id = mapEntry.getKey();
            StoredEntry entry = mapEntry.getValue();
            if (entry == null) {
                continue;
            }
            ConfigurationSection section = yaml.createSection(id);
            section.set("type", entry.type);
            section.set("payload", entry.payload);
            // Bukkit removes a key set to null, so an unmoved entry stores no originalPayload and
            // reads back as null.
            section.set("originalPayload", entry.originalPayload);
            section.set("animPreset", defaultAnimPreset(entry.animPreset));
            section.set("moveColor", defaultMoveColor(entry.moveColor));
            section.set("savedAt", entry.savedAt);
            if (entry.timer == null) {
                continue;
            }
            ConfigurationSection timerSection =
                    section.createSection("timer");
            timerSection.set("startTime", entry.timer.startTime);
            timerSection.set("totalDurationMs",
                    entry.timer.totalDurationMs);
            timerSection.set("customText", entry.timer.customText);
            timerSection.set("stopped", entry.timer.stopped);
            timerSection.set("stopTime", entry.timer.stopTime);
            timerSection.set("pausedDurationMs",
                    entry.timer.pausedDurationMs);
        }
    }

    /**
     * Each player's file is named after the UUID's string form with a .yml suffix.
     */
    private static File getPlayerFile(UUID player) {
        return new File(displaysFolder, player + ".yml");
    }

    private static void ensureDisplaysFolder() {
        if (displaysFolder != null && !displaysFolder.exists()) {
            displaysFolder.mkdirs();
        }
    }

    /**
     * Null or whitespace-only values become "NONE".
     */
    private static String defaultAnimPreset(String value) {
        return value != null && !value.isBlank() ? value : DEFAULT_ANIM_PRESET;
    }

    /**
     * Null or whitespace-only values become "none".
     */
    private static String defaultMoveColor(String value) {
        return value != null && !value.isBlank() ? value : DEFAULT_MOVE_COLOR;
    }

    /**
     * Does nothing before init sets the logger; a null exception logs the message alone.
     */
    private static void log(Level level, String message, Exception e) {
        if (logger == null) {
            return;
        }
        if (e == null) {
            logger.log(level, message);
        } else {
            logger.log(level, message, e);
        }
    }
}

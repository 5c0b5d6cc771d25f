/*
 * Keeps countdown timers in two static concurrent maps: one keyed by player UUID and then timer
 * id, and one of global timers keyed by id alone. Each TimerInfo works out its remaining time from
 * the wall clock, its start time and its total paused time, so nothing has to tick it. Per-player
 * maps are created on demand inside compute and dropped once they are empty, so a missing entry
 * means the player has no timers. The cleanup sweep removes running player timers whose remaining
 * time has reached a trigger window and reports each removal to an optional callback.
 */
package org.evsario.screentextplugin;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class ServerTimerManager {
    /**
     * Inner maps are also ConcurrentHashMaps, so one player's timers can change while the outer
     * map is being iterated.
     */
    private static final Map<UUID, Map<String, TimerInfo>> timers = new ConcurrentHashMap<>();
    private static final Map<String, TimerInfo> globalTimers = new ConcurrentHashMap<>();
    
    public static class TimerInfo {
        public final long startTime;
        public final long totalDurationMs;
        public final String customText;
        private boolean stopped;
        /**
         * Only meaningful while stopped; resume reads it to work out how long the timer was
         * paused.
         */
        private long stopTime;
        private long pausedDurationMs;
        
        public TimerInfo(long totalDurationMs, String customText) {
            this(System.currentTimeMillis(), totalDurationMs, customText, false, 0, 0);
        }

        /**
         * Lets saved timers be rebuilt with their original clock values; a null customText becomes
         * "" so callers never see null.
         */
        public TimerInfo(long startTime, long totalDurationMs, String customText, boolean stopped, long stopTime, long pausedDurationMs) {
            this.startTime = startTime;
            this.totalDurationMs = totalDurationMs;
            this.customText = customText != null ? customText : "";
            this.stopped = stopped;
            this.stopTime = stopTime;
            this.pausedDurationMs = pausedDurationMs;
        }

        public long getStopTime() {
            return this.stopTime;
        }

        public long getPausedDurationMs() {
            return this.pausedDurationMs;
        }
        
        /**
         * Example: a total of 60000 ms, started 10000 ms ago with 3000 ms paused, gives elapsed
         * 7000 and remaining 53000. A stopped timer measures up to stopTime, so its value stays
         * frozen. The result is clamped at 0.
         */
        public long getRemainingMs() {
            long elapsed;
            if (stopped) {
                elapsed = (stopTime - startTime) - pausedDurationMs;
            } else {
                elapsed = (System.currentTimeMillis() - startTime) - pausedDurationMs;
            }
            return Math.max(0, totalDurationMs - elapsed);
        }
        
        public int getRemainingSeconds() {
            // Truncates toward zero, so 1999 ms reads as 1 second and the display shows 0 only
            // below 1000 ms.
            return (int)(getRemainingMs() / 1000);
        }
        
        public int getHours() {
            return getRemainingSeconds() / 3600;
        }
        
        public int getMinutes() {
            return (getRemainingSeconds() % 3600) / 60;
        }
        
        public int getSeconds() {
            return getRemainingSeconds() % 60;
        }
        
        public boolean isFinished() {
            // A stopped timer is never reported finished, even when it shows 0 remaining.
            return !stopped && getRemainingMs() <= 0;
        }
        
        public boolean isStopped() {
            return stopped;
        }
        
        public void stop() {
            // A second stop keeps the first stopTime, so the paused span is not shortened.
            if (!stopped) {
                stopped = true;
                stopTime = System.currentTimeMillis();
            }
        }
        
        public void resume() {
            if (stopped) {
                // Account for the time spent stopped
                pausedDurationMs += (System.currentTimeMillis() - stopTime);
                stopped = false;
            }
        }
        
        /**
         * Leading zero units are dropped: 3725 s gives "01:02:05", 125 s gives "02:05" and 5 s
         * gives "05".
         */
        public String getFormattedTime() {
            int h = getHours();
            int m = getMinutes();
            int s = getSeconds();
            
            if (h > 0) {
                return String.format("%02d:%02d:%02d", h, m, s);
            } else if (m > 0) {
                return String.format("%02d:%02d", m, s);
            } else {
                return String.format("%02d", s);
            }
        }
        
        public String getFormattedTimeFull() {
            int h = getHours();
            int m = getMinutes();
            int s = getSeconds();
            
            return String.format("%02d:%02d:%02d", h, m, s);
        }
        
        public double getProgress() {
            // A zero-length timer counts as complete, which also avoids dividing by zero.
            if (totalDurationMs <= 0) return 1.0;
            // Example: a total of 60000 ms with 15000 ms left gives 0.75.
            return 1.0 - ((double)getRemainingMs() / (double)totalDurationMs);
        }
    }
    
    public static void addTimer(UUID player, String id, int hours, int minutes, int seconds, String customText) {
        // hours * 3600L moves the sum to long before the multiply by 1000. Example: 1 h 2 m 3 s
        // gives 3723000 ms.
        long totalMs = ((hours * 3600L) + (minutes * 60) + seconds) * 1000L;
        restoreTimer(player, id, new TimerInfo(totalMs, customText));
    }

    /**
     * Stores the given instance as is, keeping its start, stop and pause values. It is put inside
     * compute, so a removal of the player's emptied map can't drop it.
     */
    public static void restoreTimer(UUID player, String id, TimerInfo info) {
        timers.compute(player, (uuid, map) -> {
            Map<String, TimerInfo> playerTimers = map != null ? map : new ConcurrentHashMap<>();
            playerTimers.put(id, info);
            return playerTimers;
        });
    }
    
    public static void stopTimer(UUID player, String id) {
        TimerInfo info = getTimer(player, id);
        if (info != null) {
            info.stop();
        }
    }
    
    public static void resumeTimer(UUID player, String id) {
        TimerInfo info = getTimer(player, id);
        if (info != null) {
            info.resume();
        }
    }
    
    public static void removeTimer(UUID player, String id) {
        timers.computeIfPresent(player, (uuid, map) -> {
            // The id "all" is treated as a wildcard and clears every timer for the player.
            if ("all".equals(id)) {
                map.clear();
            } else {
                map.remove(id);
            }
            // Returning null from computeIfPresent deletes the player's entry, so empty maps do
            // not linger.
            return map.isEmpty() ? null : map;
        });
    }
    
    public static TimerInfo getTimer(UUID player, String id) {
        Map<String, TimerInfo> map = timers.get(player);
        // Returns null when either the player or the id is unknown.
        return map != null ? map.get(id) : null;
    }
    
    public static boolean isTimerActive(UUID player, String id) {
        return getTimer(player, id) != null;
    }
    
    public static int getTimerCount(UUID player) {
        Map<String, TimerInfo> map = timers.get(player);
        return map != null ? map.size() : 0;
    }
    
    public static void clearPlayer(UUID player) {
        timers.remove(player);
    }
    
    public static void addGlobalTimer(String id, int hours, int minutes, int seconds, String customText) {
        long totalMs = ((hours * 3600L) + (minutes * 60) + seconds) * 1000L;
        // Replaces any timer with the same id, which restarts it from now.
        globalTimers.put(id, new TimerInfo(totalMs, customText));
    }

    public static void restoreGlobalTimer(String id, TimerInfo info) {
        globalTimers.put(id, info);
    }
    
    public static TimerInfo getGlobalTimer(String id) {
        return globalTimers.get(id);
    }
    
    public static void removeGlobalTimer(String id) {
        if ("all".equals(id)) {
            globalTimers.clear();
        } else {
            globalTimers.remove(id);
        }
    }
    
    public static void stopGlobalTimer(String id) {
        TimerInfo info = globalTimers.get(id);
        if (info != null) {
            info.stop();
        }
    }
    
    public static void resumeGlobalTimer(String id) {
        TimerInfo info = globalTimers.get(id);
        if (info != null) {
            info.resume();
        }
    }
    
    public static boolean isGlobalTimerActive(String id) {
        return globalTimers.containsKey(id);
    }
    
    public static Map<String, TimerInfo> getGlobalTimers() {
        // This is a read-only view, so callers see later additions and removals but cannot change
        // the map.
        return Collections.unmodifiableMap(globalTimers);
    }
    
    public static void cleanupFinishedPlayerTimers() {
        // A trigger of 0 removes only timers that have fully reached 0.
        cleanupFinishedPlayerTimers(0L);
    }

    public static void cleanupFinishedPlayerTimers(long finishTriggerMs) {
        cleanupFinishedPlayerTimers(finishTriggerMs, null);
    }

    public static void cleanupFinishedPlayerTimers(long finishTriggerMs, BiConsumer<UUID, String> onRemoved) {
        // Iterators over ConcurrentHashMap are weakly consistent, so timers added during the sweep
        // do not throw an exception.
        Iterator<Map.Entry<UUID, Map<String, TimerInfo>>> it = timers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Map<String, TimerInfo>> e = it.next();
            UUID player = e.getKey();
            Map<String, TimerInfo> map = e.getValue();
            if (map == null) {
                it.remove();
                continue;
            }

            map.entrySet().removeIf(en -> {
                TimerInfo info = en.getValue();
                if (info == null) return false;

                // Don't auto-remove paused timers.
                if (info.isStopped()) return false;

                // Example: with a trigger of 999, a timer with 800 ms left is removed, because its
                // truncated seconds already read 0.
                boolean finished = info.getRemainingMs() <= finishTriggerMs;
                if (finished && onRemoved != null) {
                    // The callback runs for each timer before removeIf takes it out of the map.
                    onRemoved.accept(player, en.getKey());
                }
                return finished;
            });

            if (map.isEmpty()) {
                // The emptiness check is repeated inside computeIfPresent, so a timer added
                // through restoreTimer after the sweep keeps the map alive.
                timers.computeIfPresent(player, (uuid, m) -> m.isEmpty() ? null : m);
            }
        }
    }
    
    public static TimerInfo getTimerOrGlobal(UUID player, String id) {
        // First check player-specific timer
        TimerInfo playerTimer = getTimer(player, id);
        if (playerTimer != null) {
            return playerTimer;
        }
        
        // Then check global timer
        return globalTimers.get(id);
    }
    
    public static int getTotalTimerCount(UUID player) {
        int count = getTimerCount(player);
        // Global timers are added in full, so an id used both by the player and globally is
        // counted twice.
        count += globalTimers.size();
        return count;
    }
}

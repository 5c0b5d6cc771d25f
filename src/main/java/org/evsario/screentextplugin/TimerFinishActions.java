package org.evsario.screentextplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Polls timers from a repeating scheduler task. It removes finished player timers along with their
 * displays. For global timers it runs the configured threshold and finish command lists, then
 * removes the finished ones.
 */
public final class TimerFinishActions {
    private final ScreenTextPlugin plugin;
    private BukkitTask task;

    /**
     * Set only around Bukkit.dispatchCommand in the scheduled task and cleared in finally, so it
     * cannot stay true after a failing command.
     */
    private static final ThreadLocal<Boolean> DISPATCHING_TIMER_ACTION = ThreadLocal.withInitial(() -> false);

    public static boolean isDispatchingTimerActionCommand() {
        // True while a scheduled timer action is being dispatched on this thread.
        return DISPATCHING_TIMER_ACTION.get();
    }

    // Start time of the timer instance whose finish action already fired, per timer id.
    private final Map<String, Long> handledStartTimes = new HashMap<>();

    /**
     * Per-global-timer bookkeeping. lastRemaining* hold the previous tick's values for crossing
     * checks. carryOverUntilMs ends the window in which a restart of the same id keeps its fired
     * thresholds.
     */
    private static final class TimerState {
        long startTime;
        long lastRemainingMs;
        int lastRemainingSeconds;
        boolean finishFired;
        final Set<Integer> firedThresholds = new HashSet<>();
        long carryOverUntilMs;

        private TimerState(long startTime, long lastRemainingMs, int lastRemainingSeconds) {
            this.startTime = startTime;
            this.lastRemainingMs = lastRemainingMs;
            this.lastRemainingSeconds = lastRemainingSeconds;
        }
    }

    private final Map<String, TimerState> states = new HashMap<>();

    public TimerFinishActions(ScreenTextPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Stops any earlier task first, so repeated calls never leave two tasks polling. The interval
     * is at least one tick; 20 ticks is one second at the normal server rate.
     */
    public void start() {
        stop();

        long intervalTicks = plugin.getTimerConfig().getLong("timer-finish-check-interval-ticks", 20L);
        if (intervalTicks < 1L) intervalTicks = 1L;

        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, intervalTicks, intervalTicks);
    }

    /**
     * Also forgets all fired state, so after a restart thresholds are evaluated afresh.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        handledStartTimes.clear();
        states.clear();
    }

    private void tick() {
        long nowMs = System.currentTimeMillis();
        // Bound memory/state by the set of timers that currently exist.
        handledStartTimes.keySet().removeIf(timerId -> ServerTimerManager.getGlobalTimer(timerId) == null);
        states.keySet().removeIf(timerId -> ServerTimerManager.getGlobalTimer(timerId) == null);

        // Trigger slightly before rounding the displayed seconds to 0.
        long finishTriggerMs = plugin.getTimerConfig().getLong("timer-finish-trigger-ms", 999L);
        // Clamped to 0..5000 ms. With 999, finish fires once remainingMs is 999 or less, the first
        // moment the floored seconds read 0.
        if (finishTriggerMs < 0L) finishTriggerMs = 0L;
        if (finishTriggerMs > 5000L) finishTriggerMs = 5000L;

        // Player timers only need cleanup: they are removed when remaining <= trigger.
        ServerTimerManager.cleanupFinishedPlayerTimers(finishTriggerMs, (uuid, timerId) -> {
            PluginDisplayPersistence.removeDisplay(uuid, timerId);
            ServerDisplayManager.removeDisplay(uuid, timerId);
            LiveDisplayManager.unregister(uuid, timerId);
        });

        List<String> globalsToRemove = new ArrayList<>();

        for (Map.Entry<String, ServerTimerManager.TimerInfo> entry : ServerTimerManager.getGlobalTimers().entrySet()) {
            String id = entry.getKey();
            ServerTimerManager.TimerInfo timer = entry.getValue();
            if (timer == null) continue;

            TimerState state = states.get(id);
            long remainingMs = timer.getRemainingMs();
            int remainingSeconds = (int) (remainingMs / 1000L);

            // A changed startTime means the id now holds a new TimerInfo. Either way, the baseline
            // is set one above the current values, so only a threshold equal to the current whole
            // seconds fires at once. For example, at 30.4 s left the baseline becomes 31 and
            // threshold 30 fires, while 45, already passed, does not.
            if (state == null || state.startTime != timer.startTime) {
                // First time seeing this timer
                if (state == null) {
                    // Priming: initialize baseline so thresholds can fire as soon as we cross them.
                    // Using +1/+1 makes (last > remaining) immediately true.
                    state = new TimerState(timer.startTime, remainingMs + 1L, remainingSeconds + 1);
                    states.put(id, state);
                } else {
                    // Timer recreated. Timer actions may restart the same timer id; in that case
                    // firedThresholds/finishFired are preserved so the same actions don't happen again.
                    boolean recreatedByAction = nowMs <= state.carryOverUntilMs;
                    if (!recreatedByAction) {
                        state.firedThresholds.clear();
                        state.finishFired = false;
                    }
                    state.startTime = timer.startTime;
                    state.lastRemainingMs = remainingMs + 1L;
                    state.lastRemainingSeconds = remainingSeconds + 1;
                }
            }

            // Threshold actions
            Map<Integer, List<String>> thresholds = getTimeThresholdCommands(id);
            if (!thresholds.isEmpty()) {
                for (Map.Entry<Integer, List<String>> t : thresholds.entrySet()) {
                    int threshold = t.getKey();
                    // Each threshold fires at most once per timer run.
                    if (state.firedThresholds.contains(threshold)) continue;
                    // Crossing check: previous is above the threshold, and now we're at/below it.
                    if (state.lastRemainingSeconds > threshold && remainingSeconds <= threshold) {
                        state.firedThresholds.add(threshold);
                        // If commands schedule a wait and restart the timer, the next startTime change should
                        // not reset these fired thresholds.
                        state.carryOverUntilMs = nowMs + 3000L;
                        runCommands("time=" + threshold, id, timer, threshold, t.getValue());
                    }
                }
            }

            // Finish actions (use the same early trigger window so finish is not delayed)
            boolean finishedNow = !timer.isStopped()
                    && remainingMs <= finishTriggerMs;
            // finishFired is set even when handledStartTimes suppresses the commands, and the
            // timer is queued for removal either way.
            if (finishedNow && !state.finishFired) {
                state.finishFired = true;

                // Prevent duplicate executions for the same TimerInfo instance.
                Long handledStart = handledStartTimes.get(id);
                // handledStart is unboxed against the long startTime, so this compares values, not
                // references.
                if (handledStart == null || handledStart != timer.startTime) {
                    handledStartTimes.put(id, timer.startTime);
                    runCommands("finish", id, timer, null, getOnFinishCommands(id));
                }

                globalsToRemove.add(id);
            }

            // Update last known remaining after evaluation
            state.lastRemainingMs = remainingMs;
            state.lastRemainingSeconds = remainingSeconds;
        }

        // Clean up finished timers so they don't keep repeating (or rendering).
        for (String id : globalsToRemove) {
            // Remove persisted global display + stop any dynamic renderer for this id.
            PluginDisplayPersistence.removeGlobalDisplay(id);
            LiveDisplayManager.unregisterGlobal(id);

            // Remove any per-player persisted/rendered timer displays with the same id.
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Only online players are visited; displays with this id for offline players are
                // left as they are.
                PluginDisplayPersistence.removeDisplay(p.getUniqueId(), id);
                ServerDisplayManager.removeDisplay(p.getUniqueId(), id);
                LiveDisplayManager.unregister(p.getUniqueId(), id);
            }

            // Removed after the scan, which iterates a read-only view. The state maps are cleared
            // too, so a new timer with this id starts fresh.
            ServerTimerManager.removeGlobalTimer(id);
            handledStartTimes.remove(id);
            states.remove(id);
        }
    }

    /**
     * Falls back to the older key whenever the onfinish list is empty or missing, since
     * getStringList returns an empty list for an absent path.
     */
    private List<String> getOnFinishCommands(String timerId) {
        // Preferred format
        List<String> cmds = plugin.getTimerConfig().getStringList("timer-actions." + timerId + ".onfinish");
        if (!cmds.isEmpty()) return cmds;

        // Backwards compatible
        return plugin.getTimerConfig().getStringList("timer-finish-actions." + timerId + ".commands");
    }

    /**
     * Only keys that parse as non-negative integers count, and thresholds with no commands are
     * left out. The LinkedHashMap keeps the descending order for the caller.
     */
    private Map<Integer, List<String>> getTimeThresholdCommands(String timerId) {
        ConfigurationSection section = plugin.getTimerConfig().getConfigurationSection("timer-actions." + timerId + ".time");
        if (section == null) return Map.of();

        List<Integer> keys = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            try {
                int seconds = Integer.parseInt(key);
                if (seconds < 0) continue;
                keys.add(seconds);
            } catch (NumberFormatException ignored) {
            }
        }

        // Highest first so if multiple are crossed at once we run the "later" threshold first.
        keys.sort(Collections.reverseOrder());

        Map<Integer, List<String>> out = new LinkedHashMap<>();
        for (Integer seconds : keys) {
            List<String> cmds = plugin.getTimerConfig().getStringList("timer-actions." + timerId + ".time." + seconds);
            if (!cmds.isEmpty()) {
                out.put(seconds, cmds);
            }
        }
        return out;
    }

    /**
     * All lines of one trigger share remainingMsSnapshot, even lines run after a wait. Waits add
     * up: "wait: 3", A, "wait_ticks: 10", B runs A after 60 ticks and B after 70.
     */
    private void runCommands(String reason, String timerId, ServerTimerManager.TimerInfo timer, Integer thresholdSeconds, List<String> cmds) {
        if (cmds == null || cmds.isEmpty()) {
            if (plugin.getTimerConfig().getBoolean("timer-finish-debug", false)) {
                plugin.getLogger().info("Timer trigger (" + reason + ") for '" + timerId + "' but no commands configured");
            }
            return;
        }

        boolean debug = plugin.getTimerConfig().getBoolean("timer-finish-debug", false);

        // Snapshot remaining time at the moment we trigger so placeholders like {remaining}
        // reflect what was shown in the threshold event.
        final long remainingMsSnapshot = timer != null ? timer.getRemainingMs() : -1L;
        if (debug) {
            String rem = timer != null
                    ? formatMsAsHhMmSsFloor(remainingMsSnapshot)
                    : "(no-timer)";
            plugin.getLogger().info(
                    "Timer trigger (" + reason + ") for '" + timerId + "' -> remainingMs=" + remainingMsSnapshot + " remaining=" + rem + " cmds=" + cmds.size()
            );
        }

        ConsoleCommandSender console = Bukkit.getConsoleSender();

        // Process lines so actions can pause without blocking the main thread.
        // Supported line forms:
        //  - "wait: 3" (seconds)
        //  - "wait_ticks: 20" (ticks)
        //  - "console_command: say hello" (explicit)
        //  - any other line is treated as a console command
        long delayTicks = 0L;

        for (String rawLine : cmds) {
            if (rawLine == null) continue;
            String line = rawLine.trim();
            if (line.isEmpty()) continue;

            ParsedLine parsed = parseActionLine(line);
            if (parsed.type == ParsedLine.Type.WAIT_SECONDS) {
                // 20 ticks per second. The long factor keeps large waits from overflowing int.
                delayTicks += (parsed.value * 20L);
                continue;
            }
            if (parsed.type == ParsedLine.Type.WAIT_TICKS) {
                delayTicks += parsed.value;
                continue;
            }

            String cmd = parsed.command;
            cmd = substituteVars(cmd.trim(), timerId, timer, thresholdSeconds, remainingMsSnapshot);
            // Substitution happens first, so a line that is empty after replacement is skipped.
            if (cmd.isEmpty()) continue;

            // "/say hi" and "say hi" dispatch the same.
            if (cmd.startsWith("/")) cmd = cmd.substring(1);

            final String cmdFinal = cmd;
            final long runAfter = delayTicks;
            if (debug) {
                plugin.getLogger().info("  -> schedule(+" + runAfter + "t): " + cmdFinal);
            }

            // Every command runs from a scheduled task, never inline in this tick, even with no
            // wait.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    // Mark the dispatch so other code can tell a timer action is running.
                    DISPATCHING_TIMER_ACTION.set(true);
                    Bukkit.dispatchCommand(console, cmdFinal);
                } catch (Exception e) {
                    // The warning shows the raw config line, before placeholders are filled.
                    plugin.getLogger().warning("Failed to run timer command for '" + timerId + "': " + rawLine + " (" + e.getMessage() + ")");
                } finally {
                    DISPATCHING_TIMER_ACTION.set(false);
                }
            }, runAfter);
        }
    }

    private static final class ParsedLine {
        enum Type {CONSOLE_COMMAND, WAIT_SECONDS, WAIT_TICKS}

        final Type type;
        final String command;
        final int value; // ticks or seconds depending on type

        private ParsedLine(Type type, String command, int value) {
            this.type = type;
            this.command = command;
            this.value = value;
        }

        static ParsedLine console(String cmd) {
            return new ParsedLine(Type.CONSOLE_COMMAND, cmd, 0);
        }

        static ParsedLine waitSeconds(int seconds) {
            return new ParsedLine(Type.WAIT_SECONDS, "", Math.max(0, seconds));
        }

        static ParsedLine waitTicks(int ticks) {
            return new ParsedLine(Type.WAIT_TICKS, "", Math.max(0, ticks));
        }
    }

    /**
     * Prefixes match in any case, but payloads come from the original line, so the case of the
     * command text is kept. "console_command: wait: 3" runs "wait: 3" as a command instead of
     * waiting.
     */
    private static ParsedLine parseActionLine(String line) {
        String lower = line.toLowerCase();

        if (lower.startsWith("wait:")) {
            int v = parsePositiveInt(line.substring("wait:".length()).trim());
            return ParsedLine.waitSeconds(v);
        }
        if (lower.startsWith("wait_ticks:")) {
            int v = parsePositiveInt(line.substring("wait_ticks:".length()).trim());
            return ParsedLine.waitTicks(v);
        }
        if (lower.startsWith("console_command:")) {
            String cmd = line.substring("console_command:".length()).trim();
            return ParsedLine.console(cmd);
        }

        // Everything else is executed via console command.
        return ParsedLine.console(line);
    }

    /**
     * Bad or negative input yields 0, so such a wait adds no delay.
     */
    private static int parsePositiveInt(String s) {
        try {
            int v = Integer.parseInt(s);
            return Math.max(0, v);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * {threshold} and {threshold_time} are filled only for threshold triggers and stay literal in
     * finish commands. A negative snapshot falls back to the live remaining time.
     */
    private String substituteVars(
            String raw,
            String timerId,
            ServerTimerManager.TimerInfo timer,
            Integer thresholdSeconds,
            long remainingMsSnapshot
    ) {
        if (raw == null) return "";
        String out = raw;

        out = out.replace("{timerId}", timerId)
                .replace("{timer_id}", timerId);

        if (timer != null) {
            long ms = remainingMsSnapshot >= 0 ? remainingMsSnapshot : timer.getRemainingMs();
            out = out.replace("{remaining}", formatMsAsHhMmSsFloor(ms));
            out = out.replace("{remaining_seconds}", String.valueOf(ms / 1000L));
            out = out.replace("{remaining_ms}", String.valueOf(ms));
        }

        if (thresholdSeconds != null) {
            out = out.replace("{threshold}", String.valueOf(thresholdSeconds));
            out = out.replace("{threshold_time}", formatSecondsAsHhMmSs(thresholdSeconds));
        }

        return out;
    }

    /**
     * Floors to whole seconds: 999 ms gives "00:00:00" and 3725400 ms gives "01:02:05". Hours are
     * not capped at two digits.
     */
    private static String formatMsAsHhMmSsFloor(long remainingMs) {
        if (remainingMs <= 0) return "00:00:00";
        long totalSeconds = remainingMs / 1000L;
        if (totalSeconds < 0) totalSeconds = 0;
        long h = totalSeconds / 3600L;
        long m = (totalSeconds % 3600L) / 60L;
        long s = totalSeconds % 60L;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    private static String formatSecondsAsHhMmSs(int totalSeconds) {
        if (totalSeconds < 0) totalSeconds = 0;
        int h = totalSeconds / 3600;
        int m = (totalSeconds % 3600) / 60;
        int s = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }
}

/*
 * Handles the screen text command: it turns the typed arguments into a semicolon-separated
 * payload, sends that payload to each target player over the plugin's messaging channel, and
 * records the result in the display, timer, live-template and persistence managers. onCommand
 * picks a payload builder by subcommand. For each target it resolves placeholders, sends the
 * payload, tracks the action and updates per-player state; state for @a is saved once after the
 * loop. The list and timerconfig subcommands skip the payload path and only read or edit stored
 * data and timer action config. Tab completion follows the same argument positions, where the
 * background mode at args[7] shifts every later index.
 */
package org.evsario.screentextplugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and tab completer, so the argument layout used by the
 * payload builders and by the complete methods must stay in step; moving a position in one without
 * the other makes suggestions land on the wrong argument.
 */
public class ScreenTextCommandExecutor implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin; it supplies the timer action config and its edit and reload methods, and it
     * is the source plugin and channel name for every outgoing plugin message.
     */
    private final ScreenTextPlugin plugin;
    /**
     * Checked once in the constructor, so PlaceholderAPI must already be loaded when this executor
     * is built; the flag gates per-player placeholder resolution and live template registration
     * for the executor's whole lifetime.
     */
    private final boolean hasPAPI;

    public ScreenTextCommandExecutor(ScreenTextPlugin plugin) {
        this.plugin = plugin;
        this.hasPAPI = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    /**
     * Test for the background mode at args[7]; "true" is accepted as an alias, so "true" and
     * "enablebackground" both take the same four extra arguments and the same offsets.
     */
    private static boolean isBackgroundEnabled(String arg) {
        return "enablebackground".equalsIgnoreCase(arg) || "true".equalsIgnoreCase(arg);
    }

    /**
     * Case-insensitive match for the texture background mode, which takes three extra arguments
     * (path, opacity, scale) instead of four.
     */
    private static boolean isBackgroundTexture(String arg) {
        return "backgroundtexture".equalsIgnoreCase(arg);
    }

    /**
     * Only these modes are suggested at args[7]; any other word, including "false" or a typo, is
     * read as disabled by backgroundOptionsIndex and takes no extra arguments.
     */
    private static final List<String> BACKGROUND_MODES = List.of(
            "enablebackground", "disablebackground", "backgroundtexture");
    /**
     * Appended after the real registered paths in texture path suggestions, so the list has
     * entries even for an unknown target or when no client has registered anything.
     */
    private static final List<String> TEXTURE_PATH_EXAMPLES = List.of(
            "screentext:textures/example.png",
            "screentext:textures/example.gif",
            "assets/minecraft/textures/gui/sprites/hud/heart/full.png");

    /**
     * Returns the index of fadeIn, the first argument after the background block. Enabled uses
     * args[8..11] (color, opacity, style, scale), so fadeIn is 12; texture uses args[8..10] (path,
     * opacity, scale), giving 11; disabled adds nothing, giving 8. The builders, getTimerData and
     * every completer rely on these offsets.
     */
    private static int backgroundOptionsIndex(String mode) {
        if (isBackgroundEnabled(mode)) return 12;
        if (isBackgroundTexture(mode)) return 11;
        return 8;
    }

    /**
     * Only feeds error messages, so the usage shown matches the background mode the sender
     * actually typed.
     */
    private static String backgroundUsage(String mode) {
        if (isBackgroundEnabled(mode)) return "enablebackground <color> <backopacity> <style> <bgscale>";
        if (isBackgroundTexture(mode)) return "backgroundtexture <path> <bgopacity> <bgscale>";
        return "disablebackground";
    }

    /**
     * Five background fields in payload order. In texture mode backcolor carries the texture path
     * and backstyle is fixed to SQUARE, so the payload has the same field count whatever the mode
     * and the client can read later fields by fixed position.
     */
    private record BackgroundArgs(String background, String backcolor, String backopacity, String backstyle, String bgscale) {}

    /**
     * Indexes up to args[11] (enabled) or args[10] (texture) without a bounds check, so callers
     * must first compare args.length with backgroundOptionsIndex. Disabled mode ignores args[8]
     * onward and returns the fixed defaults false, BLACK, 0, SQUARE, 1.0.
     */
    private static BackgroundArgs parseBackgroundArgs(String[] args) {
        String mode = args[7];
        if (isBackgroundEnabled(mode)) {
            return new BackgroundArgs("true", args[8], args[9], args[10], args[11]);
        }
        if (isBackgroundTexture(mode)) {
            String path = args[8];
            // Payload fields are joined with ';', so a path containing one would shift every
            // following field; the exception is caught in onCommand and shown as an
            // invalid-argument message before anything is sent.
            if (path.contains(";")) {
                throw new IllegalArgumentException("background texture path can't contain ';'");
            }
            return new BackgroundArgs("texture", path, args[9], "SQUARE", args[10]);
        }
        return new BackgroundArgs("false", "BLACK", "0", "SQUARE", "1.0");
    }

    /** Known client-registered texture paths for tab completion, optionally one player's set. */
    private List<String> getTexturePathSuggestions(String targetArg) {
        // TreeSet sorts the paths and removes duplicates when several online players under @a
        // registered the same path.
        Set<String> paths = new TreeSet<>();
        if ("@a".equals(targetArg)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                paths.addAll(ClientTextureRegistry.get(online.getUniqueId()));
            }
        } else {
            // For a name with no online player, getPlayerExact returns null and only the example
            // paths are suggested.
            Player target = Bukkit.getPlayerExact(targetArg);
            if (target != null) {
                paths.addAll(ClientTextureRegistry.get(target.getUniqueId()));
            }
        }
        List<String> suggestions = new ArrayList<>(paths);
        // Examples go after the sorted real paths and are skipped when already registered, so a
        // known example is not listed twice.
        for (String example : TEXTURE_PATH_EXAMPLES) {
            if (!paths.contains(example)) suggestions.add(example);
        }
        return suggestions;
    }

    private List<String> getKnownDisplayIds(String targetArg) {
        // LinkedHashSet keeps first-seen order: global ids, then that player's persisted ids, then
        // ids tracked by ServerDisplayManager, with duplicates dropped. For @a or an offline name
        // only global ids are offered.
        Set<String> ids = new LinkedHashSet<>();
        ids.addAll(PluginDisplayPersistence.getGlobalEntries().keySet());
        if (!"@a".equals(targetArg)) {
            Player target = Bukkit.getPlayerExact(targetArg);
            if (target != null) {
                UUID uuid = target.getUniqueId();
                ids.addAll(PluginDisplayPersistence.getEntries(uuid).keySet());
                ids.addAll(ServerDisplayManager.getDisplayIds(uuid));
            }
        }
        return new ArrayList<>(ids);
    }

    private boolean isKnownTextureId(String targetArg, String displayId) {
        // The global entry is checked first, so a global texture id counts as a texture even if
        // the player's own entry has another type. Used to drop the color argument of move for
        // texture displays, both when completing and when persisting.
        PluginDisplayPersistence.StoredEntry global = PluginDisplayPersistence.getGlobalEntry(displayId);
        if (global != null && "texture".equalsIgnoreCase(global.type)) return true;

        // Per-player entries are consulted only for a named online player; @a and unknown names
        // fall through to false.
        if (!"@a".equals(targetArg)) {
            Player target = Bukkit.getPlayerExact(targetArg);
            if (target != null) {
                PluginDisplayPersistence.StoredEntry entry = PluginDisplayPersistence.getEntry(target.getUniqueId(), displayId);
                return entry != null && "texture".equalsIgnoreCase(entry.type);
            }
        }
        return false;
    }

    // ==================== Quoted-arg helpers ====================

    /**
     * Joins a potentially space-containing quoted argument starting at index.
     * If args[index] starts with " but doesn't end with ", joins subsequent args until one ends with ".
     * If args[index] starts AND ends with " on a single arg, returns it as-is.
     * If not an arg at all, returns "none".
     */
    private static String joinQuotedArg(String[] args, int index) {
        if (index >= args.length) return "none";
        String arg = args[index];
        // Example: tokens "my and sound" (the first opening a quote) give "my sound" with the
        // quotes kept; stripping is left to encodeSoundForProtocol. A lone " token both starts and
        // ends with a quote, so it is returned as is. If no later token ends with a quote,
        // everything up to the last argument is joined.
        if (arg.startsWith("\"") && !arg.endsWith("\"")) {
            StringBuilder sb = new StringBuilder(arg);
            for (int i = index + 1; i < args.length; i++) {
                sb.append(" ").append(args[i]);
                if (args[i].endsWith("\"")) break;
            }
            return sb.toString();
        }
        return arg;
    }

    /**
     * Returns the number of args starting at index that comprise a single quoted arg.
     * If args[index] is a complete quoted string (starts and ends with "), returns 1.
     * If args[index] starts but doesn't end with ", returns the count needed for closing quote.
     * If not complete or not quoted, returns 1.
     */
    private static int quotedArgLength(String[] args, int index) {
        // Callers add this count to the sound index to find the next field, so it must agree with
        // joinQuotedArg on where a quoted sound ends. Example: tokens "a, b, c" starting at index
        // 5 give 3, putting the next field at index 8. When no later token closes the quote, the
        // loop ends and 1 is returned.
        if (index >= args.length) return 1;
        String arg = args[index];
        if (arg.startsWith("\"") && !arg.endsWith("\"")) {
            for (int i = index + 1; i < args.length; i++) {
                if (args[i].endsWith("\"")) {
                    return i - index + 1;
                }
            }
        }
        return 1;
    }

    // ==================== Command execution ====================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments only the overall usage is shown; list and timerconfig are dispatched
        // next because they do not need a player argument.
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /screentextplugin <display|remove|timer|counter|stoptimer|resumetimer|move|move_reset|texture|list|timerconfig> ...");
            return true;
        }

        // Lower-cased so subcommand matching ignores case; the arguments themselves keep their
        // original case.
        String subcommand = args[0].toLowerCase();

        if ("list".equals(subcommand)) {
            return handleListCommand(sender, args);
        }

        if ("timerconfig".equals(subcommand)) {
            return handleTimerConfigCommand(sender, args);
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /screentextplugin <display|remove|timer|counter|stoptimer|resumetimer|move|move_reset|texture> <player|@a> [args...]");
            return true;
        }

        String targetArg = args[1];
        // For @a, targets is a snapshot of every online player and may be empty; the command still
        // continues, so global timers and persisted global state are updated and the reply reports
        // 0 player(s).
        boolean isGlobal = "@a".equals(targetArg);
        List<Player> targets = resolveTargets(targetArg);

        if (targets.isEmpty() && !isGlobal) {
            sender.sendMessage("§cPlayer not found: " + targetArg);
            return true;
        }

        // Each builder checks its own argument count and throws IllegalArgumentException; any
        // exception here, index errors included, ends the command with its message and nothing is
        // sent or stored. Unknown subcommands give null instead of throwing.
        String payload;
        try {
            payload = switch (subcommand) {
                case "display" -> buildDisplayPayload(args);
                case "remove" -> buildRemovePayload(args);
                case "timer" -> buildTimerPayload(args);
                case "counter", "timercount" -> buildTimerCountPayload(args);
                case "stoptimer" -> buildStopTimerPayload(args);
                case "resumetimer" -> buildResumeTimerPayload(args);
                case "move" -> buildMovePayload(args);
                case "move_reset" -> buildMoveResetPayload(args);
                case "texture" -> buildTexturePayload(args);
                default -> null;
            };
        } catch (Exception e) {
            sender.sendMessage("§cInvalid arguments: " + e.getMessage());
            return true;
        }

        if (payload == null) {
            sender.sendMessage("§cUnknown subcommand: " + subcommand);
            return true;
        }

        // Every builder that returns non-null has already required at least three arguments, so
        // args[2] exists here.
        String displayId = args[2];

        // A payload containing '%' may hold PAPI placeholders that need live updates
        boolean createsDisplay = switch (subcommand) {
            case "display", "timer", "counter", "timercount", "texture" -> true;
            default -> false;
        };
        // Uses the unresolved payload, before any per-player resolution. Example: with
        // PlaceholderAPI installed, display text "%player_name% joined" gives true, so the
        // template is registered for later updates.
        boolean hasLiveTemplate = hasPAPI && createsDisplay && payload.contains("%");
        // True only for a timer command on @a issued while TimerFinishActions is running one of
        // its configured action commands and the global timer already exists. The payload is still
        // sent to every client, but neither addGlobalTimer below nor addTimer in trackAction is
        // called for it, so existing server-side timers are left untouched by this command.
        boolean timerVisualUpdateOnly = isGlobal
                && "timer".equals(subcommand)
                && TimerFinishActions.isDispatchingTimerActionCommand()
                && ServerTimerManager.getGlobalTimer(displayId) != null;

        // Register global timers - read timer data from the command args
        if (isGlobal && "timer".equals(subcommand) && !timerVisualUpdateOnly) {
            // getTimerData gives null when nothing follows the sound argument; then no global
            // timer is registered, although the payload is still sent.
            String timerData = getTimerData(args);
            if (timerData != null) {
                // time holds hours, minutes and seconds; extractCustomText removes the same time
                // token, so the rest becomes the timer's custom text.
                int[] time = parseTimerTime(timerData);
                ServerTimerManager.addGlobalTimer(displayId, time[0], time[1], time[2], extractCustomText(timerData));
            }
        }

        // Counts players the payload was sent to; reported to the sender at the end.
        int count = 0;
        for (Player target : targets) {
            UUID uuid = target.getUniqueId();

            // Resolve PAPI placeholders per-player
            String resolved = payload;
            // Placeholders are resolved separately for each player, while the unresolved payload
            // is what gets persisted and registered, so stored templates can be resolved again
            // later for each viewer.
            if (hasPAPI) {
                resolved = ScreenTextPlugin.resolveClientSafePlaceholders(target, resolved);
            }

            // Send the (possibly resolved) payload to the client
            sendPluginMessage(target, resolved);
            // Runs after sending for every target, including each player under @a, so a global
            // timer command also creates one per-player timer for each online player.
            trackAction(subcommand, args, target, timerVisualUpdateOnly);

            // Register live PAPI templates for server-side updates (player-targeted only)
            if (createsDisplay) {
                if (hasLiveTemplate && !isGlobal) {
                    LiveDisplayManager.register(uuid, displayId, payload);
                } else {
                    LiveDisplayManager.unregister(uuid, displayId);
                }
            }

            // Cleanup for remove
            if ("remove".equals(subcommand)) {
                // A removed display must stop receiving live updates, so its template is dropped
                // as well as its persisted entry below.
                LiveDisplayManager.unregister(uuid, displayId);
            }

            // Persist per-player state; global displays are persisted after the loop
            switch (subcommand) {
                case "display", "timer", "counter", "timercount", "texture" -> {
                    if (!isGlobal) {
                        // Only player-targeted creates are saved per player; the timer snapshot is
                        // read after trackAction, so it reflects the timer just added for this
                        // player.
                        ServerTimerManager.TimerInfo timer = "timer".equals(subcommand)
                                ? ServerTimerManager.getTimer(uuid, displayId)
                                : null;
                        PluginDisplayPersistence.saveDisplay(uuid, displayId, subcommand, payload, timer);
                    }
                }
                case "remove" -> PluginDisplayPersistence.removeDisplay(uuid, displayId);
                case "move" -> {
                    // Saving a move needs the fields through args[7]; args[8] is the animation
                    // preset (default NONE) and args[10] the color, which becomes none for texture
                    // ids. Both the live template and the stored payload receive the new position,
                    // scale and rotation so later updates do not snap the display back.
                    if (args.length >= 8) {
                        String newPosX = args[3];
                        String newPosY = args[4];
                        String newScale = args[5];
                        String newRotation = args[6];
                        String animPreset = args.length >= 9 ? args[8] : "NONE";
                        String moveColor = args.length >= 11 && !isKnownTextureId(targetArg, displayId) ? args[10] : "none";
                        LiveDisplayManager.updatePayloadPosition(uuid, displayId, newPosX, newPosY, newScale, newRotation);
                        PluginDisplayPersistence.updatePayloadPosition(uuid, displayId, newPosX, newPosY, newScale, newRotation, animPreset, moveColor);
                    }
                }
                case "move_reset" -> {
                    // Restores the stored payload first, then reads it back and splits it with
                    // limit 7, so fields 2 to 5 are posX, posY, scale and rotation in the builder
                    // layout while any ';' in later text stays in the last piece. Example:
                    // display;hud;LEFT;TOP;1;0;... gives LEFT, TOP, 1, 0.
                    PluginDisplayPersistence.resetPayloadToOriginal(uuid, displayId);
                    PluginDisplayPersistence.StoredEntry restoredEntry = PluginDisplayPersistence.getEntry(uuid, displayId);
                    if (restoredEntry != null) {
                        String[] pp = restoredEntry.payload.split(";", 7);
                        // Fewer than six fields means no position to copy, and the live template
                        // keeps what it has.
                        if (pp.length >= 6) {
                            LiveDisplayManager.updatePayloadPosition(uuid, displayId, pp[2], pp[3], pp[4], pp[5]);
                        }
                    }
                }
                case "stoptimer", "resumetimer" -> {
                    if (!isGlobal) {
                        // Timer state is saved after trackAction has stopped or resumed the
                        // player's timer, so the stored state matches the running one.
                        PluginDisplayPersistence.updateTimerState(uuid, displayId,
                                ServerTimerManager.getTimer(uuid, displayId));
                    }
                }
            }

            count++;
        }

        // Persist global displays
        if (isGlobal) {
            // Runs once, even when no player is online, so a global display, timer or removal is
            // recorded whatever the count is.
            switch (subcommand) {
                case "display", "timer", "counter", "timercount", "texture" -> {
                    // For timers, the global timer was registered before the loop, so its snapshot
                    // is saved with the display.
                    ServerTimerManager.TimerInfo timer = "timer".equals(subcommand)
                            ? ServerTimerManager.getGlobalTimer(displayId)
                            : null;
                    PluginDisplayPersistence.saveGlobalDisplay(displayId, subcommand, payload, timer);
                    if (hasLiveTemplate) {
                        LiveDisplayManager.registerGlobal(displayId, payload);
                    } else {
                        LiveDisplayManager.unregisterGlobal(displayId);
                    }
                }
                case "remove" -> {
                    // A global removal drops the persisted entry, the global timer and the global
                    // live template together; the per-player timers were already removed in
                    // trackAction.
                    PluginDisplayPersistence.removeGlobalDisplay(displayId);
                    ServerTimerManager.removeGlobalTimer(displayId);
                    LiveDisplayManager.unregisterGlobal(displayId);
                }
                case "move" -> {
                    if (args.length >= 8) {
                        String newPosX = args[3];
                        String newPosY = args[4];
                        String newScale = args[5];
                        String newRotation = args[6];
                        String animPreset = args.length >= 9 ? args[8] : "NONE";
                        String moveColor = args.length >= 11 && !isKnownTextureId(targetArg, displayId) ? args[10] : "none";
                        LiveDisplayManager.updateGlobalPayloadPosition(displayId, newPosX, newPosY, newScale, newRotation);
                        PluginDisplayPersistence.updateGlobalPayloadPosition(displayId, newPosX, newPosY, newScale, newRotation, animPreset, moveColor);
                    }
                }
                case "move_reset" -> {
                    PluginDisplayPersistence.resetGlobalPayloadToOriginal(displayId);
                    PluginDisplayPersistence.StoredEntry restoredEntry = PluginDisplayPersistence.getGlobalEntry(displayId);
                    if (restoredEntry != null) {
                        String[] pp = restoredEntry.payload.split(";", 7);
                        if (pp.length >= 6) {
                            LiveDisplayManager.updateGlobalPayloadPosition(displayId, pp[2], pp[3], pp[4], pp[5]);
                        }
                    }
                }
                case "stoptimer" -> {
                    // The global timer is stopped here after each player's timer was stopped in
                    // trackAction, then its new state is persisted.
                    ServerTimerManager.stopGlobalTimer(displayId);
                    PluginDisplayPersistence.updateGlobalTimerState(displayId,
                            ServerTimerManager.getGlobalTimer(displayId));
                }
                case "resumetimer" -> {
                    ServerTimerManager.resumeGlobalTimer(displayId);
                    PluginDisplayPersistence.updateGlobalTimerState(displayId,
                            ServerTimerManager.getGlobalTimer(displayId));
                }
            }
        }

        // Reports the number of players messaged, which under @a can be 0 even though global state
        // was saved.
        sender.sendMessage("§aSent §e" + subcommand + "§a to §e" + count + "§a player(s).");
        return true;
    }

    // ==================== Timer config command ====================

    private boolean handleTimerConfigCommand(CommandSender sender, String[] args) {
        // Reload, list and clear come first because each has its own argument count; onfinish and
        // time share the later check that requires a timer id and at least one more word.
        if (args.length < 2) {
            sender.sendMessage("§cUsage:");
            sender.sendMessage("§7- /stp timerconfig onfinish <timerId> <command...>");
            sender.sendMessage("§7- /stp timerconfig time <timerId> <HH:MM:SS> <command...>");
            sender.sendMessage("§7- /stp timerconfig list <timerId>");
            sender.sendMessage("§7- /stp timerconfig reload");
            sender.sendMessage("§7- /stp timerconfig clear <timerId> [onfinish|time [HH:MM:SS]]");
            return true;
        }

        // /stp timerconfig reload  (no id)
        String mode = args[1].toLowerCase();
        if ("reload".equals(mode)) {
            // Reload needs no timer id, so it is handled before any id is read from args[2].
            plugin.reloadTimerActionSystem();
            sender.sendMessage("§aConfig reloaded. Timer action system refreshed.");
            return true;
        }

        // /stp timerconfig list <id>
        if ("list".equals(mode)) {
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /stp timerconfig list <timerId>");
                return true;
            }
            String timerId = args[2];
            sender.sendMessage("§e§l── TimerConfig: §f" + timerId + "§e§l ──");

            // Reads onfinish commands under timer-actions.<id>.onfinish and, when that list is
            // empty, falls back to timer-finish-actions.<id>.commands.
            List<String> onFinish = plugin.getTimerConfig().getStringList("timer-actions." + timerId + ".onfinish");
            if (onFinish.isEmpty()) onFinish = plugin.getTimerConfig().getStringList("timer-finish-actions." + timerId + ".commands");
            sender.sendMessage("§6onfinish:§f " + (onFinish.isEmpty() ? "(none)" : ""));
            for (String c : onFinish) sender.sendMessage("  §7- §f" + c);

            // Threshold keys are remaining seconds; a missing section and an empty one both print
            // none.
            ConfigurationSection timeSection = plugin.getTimerConfig().getConfigurationSection("timer-actions." + timerId + ".time");
            if (timeSection == null || timeSection.getKeys(false).isEmpty()) {
                sender.sendMessage("§6time thresholds:§f (none)");
            } else {
                sender.sendMessage("§6time thresholds (remaining seconds):§f");
                List<String> keys = new ArrayList<>(timeSection.getKeys(false));
                // Numeric keys sort by value, giving 10, 60, 300 instead of the string order 10,
                // 300, 60; when either key of a pair is not an integer, that pair is compared as
                // text ignoring case.
                keys.sort((a, b) -> {
                    try {
                        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                    } catch (Exception ignored) {
                        return a.compareToIgnoreCase(b);
                    }
                });
                for (String k : keys) {
                    List<String> cmds = plugin.getTimerConfig().getStringList("timer-actions." + timerId + ".time." + k);
                    sender.sendMessage("  §e" + k + "§7s:§f " + (cmds.isEmpty() ? "(none)" : ""));
                    for (String c : cmds) sender.sendMessage("    §7- §f" + c);
                }
            }

            sender.sendMessage("§eTip: /stp timerconfig onfinish " + timerId + " <command...>");
            sender.sendMessage("§eTip: /stp timerconfig time " + timerId + " 00:01:00 <command...>");
            return true;
        }

        if ("clear".equals(mode)) {
            // /stp timerconfig clear <id> [onfinish|time [HH:MM:SS]]
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /stp timerconfig clear <timerId> [onfinish|time [HH:MM:SS]]");
                return true;
            }
            String timerId = args[2];
            // With exactly three arguments, meaning no onfinish or time word, every action of the
            // timer is cleared.
            if (args.length == 3) {
                plugin.clearTimerActions(timerId);
                sender.sendMessage("§aCleared all timer actions for §e" + timerId + "§a.");
                return true;
            }

            String what = args[3].toLowerCase();
            switch (what) {
                case "onfinish" -> {
                    plugin.clearTimerOnFinishActions(timerId);
                    sender.sendMessage("§aCleared onfinish actions for §e" + timerId + "§a.");
                    return true;
                }
                case "time" -> {
                    // /stp timerconfig clear <id> time <HH:MM:SS>
                    if (args.length == 4) {
                        plugin.clearTimerTimeActions(timerId);
                        sender.sendMessage("§aCleared ALL time-threshold actions for §e" + timerId + "§a.");
                        return true;
                    }
                    String timeStr = args[4];
                    try {
                        int seconds = ScreenTextPlugin.parseHhMmSsToSeconds(timeStr);
                        plugin.clearTimerTimeActionAt(timerId, seconds);
                        sender.sendMessage("§aCleared time-threshold §e" + timeStr + "§a (" + seconds + "s) for §e" + timerId + "§a.");
                    } catch (Exception e) {
                        sender.sendMessage("§cInvalid time: " + e.getMessage());
                    }
                    return true;
                }
                default -> {
                    sender.sendMessage("§cUnknown clear mode: " + what + " (use onfinish or time)");
                    return true;
                }
            }
        }

        // Any mode not matched above with fewer than four arguments gets this usage, so an unknown
        // mode only reaches the unknown-mode message once it has a timer id and a further word.
        if (args.length < 4) {
            sender.sendMessage("§cUsage:");
            sender.sendMessage("§7- /stp timerconfig onfinish <timerId> <command...>");
            sender.sendMessage("§7- /stp timerconfig time <timerId> <HH:MM:SS> <command...>");
            sender.sendMessage("§7- /stp timerconfig list <timerId>");
            sender.sendMessage("§7- /stp timerconfig reload");
            return true;
        }

        String timerId = args[2];

        if ("onfinish".equals(mode)) {
            // Everything after the timer id is joined with single spaces, so multi-word commands
            // survive but repeated spaces between words do not.
            String cmd = joinFrom(args, 3);
            if (cmd.trim().isEmpty()) {
                sender.sendMessage("§cCommand cannot be empty.");
                return true;
            }
            plugin.addTimerOnFinishCommand(timerId, cmd);
            sender.sendMessage("§aAdded onfinish command for timer §e" + timerId + "§a: §f" + cmd);
            return true;
        }

        if ("time".equals(mode)) {
            // Time mode needs the time and at least one command word, so five arguments minimum.
            if (args.length < 5) {
                sender.sendMessage("§cUsage: /stp timerconfig time <timerId> <HH:MM:SS> <command...>");
                return true;
            }
            String timeStr = args[3];
            String cmd = joinFrom(args, 4);
            if (cmd.trim().isEmpty()) {
                sender.sendMessage("§cCommand cannot be empty.");
                return true;
            }
            try {
                // The threshold is stored in seconds, so 00:01:00 is registered as 60; an invalid
                // time is reported and nothing is added.
                int seconds = ScreenTextPlugin.parseHhMmSsToSeconds(timeStr);
                plugin.addTimerOnTimeCommand(timerId, seconds, cmd);
                sender.sendMessage("§aAdded time command for timer §e" + timerId + "§a at §e" + timeStr + "§a (" + seconds + "s): §f" + cmd);
            } catch (Exception e) {
                sender.sendMessage("§cInvalid time: " + e.getMessage());
            }
            return true;
        }

        sender.sendMessage("§cUnknown mode: " + mode + " (use onfinish, time, list, reload, clear)");
        return true;
    }

    // ==================== List command ====================

    private boolean handleListCommand(CommandSender sender, String[] args) {
        // Global entries are always listed; a second argument naming a player adds that player's
        // entries, @a adds nothing more, and with no argument a player sender sees their own.
        sender.sendMessage("§e§l──── ScreenTextPlugin Active Displays ────");

        // Global displays
        Map<String, PluginDisplayPersistence.StoredEntry> globalEntries = PluginDisplayPersistence.getGlobalEntries();
        if (!globalEntries.isEmpty()) {
            sender.sendMessage("§6§lGlobal Displays (@a): §f" + globalEntries.size());
            for (var e : globalEntries.entrySet()) {
                String id = e.getKey();
                String type = e.getValue().type;
                // The animation preset is shown only when it is not NONE.
                String preset = "NONE".equals(e.getValue().animPreset) ? "" : " §d[" + e.getValue().animPreset + "]";
                String timerInfo = "";
                if ("timer".equals(type)) {
                    ServerTimerManager.TimerInfo timer = ServerTimerManager.getGlobalTimer(id);
                    if (timer != null) {
                        // Finished is checked before stopped, and stopped before running, so a
                        // timer that reports both finished and stopped is shown as finished.
                        timerInfo = timer.isFinished() ? " §c(finished)" :
                                    timer.isStopped() ? " §e(stopped: " + timer.getFormattedTime() + ")" :
                                    " §a(" + timer.getFormattedTime() + ")";
                    }
                }
                sender.sendMessage("  §7- §f" + id + " §8[§b" + type + "§8]" + preset + timerInfo);
            }
        } else {
            sender.sendMessage("§6§lGlobal Displays (@a): §7none");
        }

        // Player displays
        if (args.length >= 2 && !"@a".equals(args[1])) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target != null) {
                showPlayerDisplays(sender, target);
            } else {
                sender.sendMessage("§cPlayer not found: " + args[1]);
            }
        } else if (args.length < 2 && sender instanceof Player) {
            showPlayerDisplays(sender, (Player) sender);
        }

        sender.sendMessage("\u00a7e\u00a7l\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        return true;
    }

    private void showPlayerDisplays(CommandSender sender, Player target) {
        // Uses getTimerOrGlobal rather than the per-player getTimer used elsewhere, so the state
        // shown can come from a global timer with the same id.
        Map<String, PluginDisplayPersistence.StoredEntry> entries = PluginDisplayPersistence.getEntries(target.getUniqueId());
        if (!entries.isEmpty()) {
            sender.sendMessage("§6§l" + target.getName() + "'s Displays: §f" + entries.size());
            for (var e : entries.entrySet()) {
                String id = e.getKey();
                String type = e.getValue().type;
                String preset = "NONE".equals(e.getValue().animPreset) ? "" : " §d[" + e.getValue().animPreset + "]";
                String timerInfo = "";
                if ("timer".equals(type)) {
                    ServerTimerManager.TimerInfo timer = ServerTimerManager.getTimerOrGlobal(target.getUniqueId(), id);
                    if (timer != null) {
                        timerInfo = timer.isFinished() ? " §c(finished)" :
                                    timer.isStopped() ? " §e(stopped: " + timer.getFormattedTime() + ")" :
                                    " §a(" + timer.getFormattedTime() + ")";
                    }
                }
                sender.sendMessage("  §7- §f" + id + " §8[§b" + type + "§8]" + preset + timerInfo);
            }
        } else {
            sender.sendMessage("§6§l" + target.getName() + "'s Displays: §7none");
        }
    }

    // ==================== Payload builders ====================

    private String buildDisplayPayload(String[] args) {
        // The first check only ensures args[7] exists; the real minimum is backgroundOptionsIndex
        // plus five: 13 for disabled, 16 for backgroundtexture, 17 for enablebackground.
        if (args.length < 8) {
            throw new IllegalArgumentException("display requires at least: <id> <posX> <posY> <scale> <rotation> <enablebackground|disablebackground|backgroundtexture> ...");
        }
        String id = args[2];
        String posX = args[3];
        String posY = args[4];
        String scale = args[5];
        String rotation = args[6];

        // Background mode is args[7]; remaining params start at 8 (disabled), 11 (texture) or 12 (enabled)
        int optionsIdx = backgroundOptionsIndex(args[7]);

        if (args.length < optionsIdx + 5) {
            throw new IllegalArgumentException(
                    "display requires: <id> <posX> <posY> <scale> <rotation> " + backgroundUsage(args[7])
                    + " <fadeIn> <opacity> <animIn> <animOut> <text>");
        }

        // Called only after the length check, which guarantees every background index it reads
        // exists.
        BackgroundArgs bg = parseBackgroundArgs(args);
        String fadeIn = args[optionsIdx];
        String opacity = args[optionsIdx + 1];
        String animIn = args[optionsIdx + 2];
        String animOut = args[optionsIdx + 3];
        // Text is the rest of the line joined by spaces, and it is the last payload field.
        String text = joinFrom(args, optionsIdx + 4);

        // Sixteen fields: type, id, position, scale, rotation, five background fields, fadeIn,
        // opacity, animIn, animOut and text. Example with disablebackground:
        // display;hud;LEFT;TOP;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;Hello world.
        return String.join(";", "display", id, posX, posY, scale, rotation,
                bg.background(), bg.backcolor(), bg.backopacity(), bg.backstyle(), bg.bgscale(),
                fadeIn, opacity, animIn, animOut,
                text);
    }

    private String buildRemovePayload(String[] args) {
        if (args.length < 3) {
            throw new IllegalArgumentException("remove requires: <id> [fadeOutTicks]");
        }
        String id = args[2];
        // The optional fade-out ticks become a third field; any further arguments are ignored.
        if (args.length >= 4) {
            return String.join(";", "remove", id, args[3]);
        }
        return String.join(";", "remove", id);
    }

    private String buildTimerPayload(String[] args) {
        // /stp timer <id> <posX> <posY> <scale> <rotation> <bgMode ...> <fadeIn> <opacity> <animIn> <animOut> <sound> <timerData>
        // bgMode: enablebackground/true <backcolor> <backopacity> <backstyle> <bgscale>  or disablebackground (shift +4)
        if (args.length < 8) {
            throw new IllegalArgumentException("timer requires at least: <id> <posX> <posY> <scale> <rotation> <enablebackground|disablebackground|backgroundtexture> ...");
        }
        String id = args[2];
        String posX = args[3];
        String posY = args[4];
        String scale = args[5];
        String rotation = args[6];

        int fadeInIdx = backgroundOptionsIndex(args[7]);
        // Requires fadeIn through animOut, the sound and at least one timer-data word: 14
        // arguments when disabled, 17 for texture, 18 for enabled.
        if (args.length < fadeInIdx + 6) {
            throw new IllegalArgumentException("timer requires: <id> <posX> <posY> <scale> <rotation> "
                    + backgroundUsage(args[7])
                    + " <fadeIn> <opacity> <animIn> <animOut> <sound> <timerData>");
        }

        BackgroundArgs bg = parseBackgroundArgs(args);
        String fadeIn = args[fadeInIdx];
        String opacity = args[fadeInIdx + 1];
        String animIn = args[fadeInIdx + 2];
        String animOut = args[fadeInIdx + 3];
        int soundIdx = fadeInIdx + 4;
        // The sound may span several quoted tokens, and timer data starts right after however many
        // it used. Example with disabled background: the sound is at 12, so a one-token sound puts
        // timer data at 13.
        int timerDataIdx = soundIdx + quotedArgLength(args, soundIdx);
        // The sound is unquoted and its ';' becomes '~' so it stays a single payload field.
        String sound = encodeSoundForProtocol(joinQuotedArg(args, soundIdx));
        String timerData = joinFrom(args, timerDataIdx);

        // Seventeen fields, ending with the sound and the raw timer data, which the client and
        // parseTimerTime read separately.
        return String.join(";", "timer", id, posX, posY, scale, rotation,
                bg.background(), bg.backcolor(), bg.backopacity(), bg.backstyle(), bg.bgscale(), fadeIn, opacity, animIn, animOut, sound, timerData);
    }

    private String buildTimerCountPayload(String[] args) {
        // /stp counter <id> <posX> <posY> <scale> <rotation> <bgMode ...> <fadeIn> <opacity> <animIn> <animOut> <sound> <decimals> <text>
        // bgMode: enablebackground/true <backcolor> <backopacity> <backstyle> <bgscale>  or disablebackground (others shift +4)
        if (args.length < 8) {
            throw new IllegalArgumentException("counter requires at least: <id> <posX> <posY> <scale> <rotation> <enablebackground|disablebackground|backgroundtexture> ...");
        }
        String id = args[2];
        String posX = args[3];
        String posY = args[4];
        String scale = args[5];
        String rotation = args[6];

        int fadeInIdx = backgroundOptionsIndex(args[7]);
        // Needs sound, decimals and text after animOut: 15 arguments when disabled, 18 for
        // texture, 19 for enabled.
        if (args.length < fadeInIdx + 7) {
            throw new IllegalArgumentException("counter requires: <id> <posX> <posY> <scale> <rotation> "
                    + backgroundUsage(args[7])
                    + " <fadeIn> <opacity> <animIn> <animOut> <sound> <decimals> <text>");
        }

        BackgroundArgs bg = parseBackgroundArgs(args);

        int soundIdx = fadeInIdx + 4;
        String fadeIn = args[fadeInIdx];
        String opacity = args[fadeInIdx + 1];
        String animIn = args[fadeInIdx + 2];
        String animOut = args[fadeInIdx + 3];
        int soundLen = quotedArgLength(args, soundIdx);
        int decimalsIdx = soundIdx + soundLen;
        int textIdx = decimalsIdx + 1;
        String sound = encodeSoundForProtocol(joinQuotedArg(args, soundIdx));
        // These defaults apply only when a multi-token sound uses up the slots the length check
        // reserved for decimals and text; with a one-token sound both are present.
        String decimals = decimalsIdx < args.length ? args[decimalsIdx] : "false";
        String text = textIdx < args.length
                ? joinFrom(args, textIdx)
                : "\"timer\"";

        // Eighteen fields, ending with sound, decimals and text.
        return String.join(";", "counter", id, posX, posY, scale, rotation,
                bg.background(), bg.backcolor(), bg.backopacity(), bg.backstyle(), bg.bgscale(),
                fadeIn, opacity, animIn, animOut, sound, decimals, text);
    }

    private String buildMovePayload(String[] args) {
        // /stp move <id> <x> <y> <scale> <rotation> <moveType> [animPreset] [time] [color]
        if (args.length < 8) {
            throw new IllegalArgumentException("move requires: <id> <x> <y> <scale> <rotation> <moveType> [animPreset] [time] [color]");
        }
        String id = args[2];
        String x = args[3];
        String y = args[4];
        String scale = args[5];
        String rotation = args[6];
        String moveType = args[7];
        StringBuilder sb = new StringBuilder();
        // The first seven fields are always present; animPreset, time and color are appended in
        // order only when typed, so they are positional and a color needs a preset and time before
        // it.
        sb.append("move;").append(id).append(";").append(x).append(";").append(y).append(";").append(scale).append(";").append(rotation).append(";").append(moveType);
        if (args.length >= 9) sb.append(";").append(args[8]);
        if (args.length >= 10) sb.append(";").append(args[9]);
        if (args.length >= 11) sb.append(";").append(args[10]);
        return sb.toString();
    }

    private String buildStopTimerPayload(String[] args) {
        // Stop and resume payloads carry only the id; the timer itself is changed server-side in
        // trackAction and for @a after the loop.
        if (args.length < 3) throw new IllegalArgumentException("stoptimer requires: <id>");
        return String.join(";", "stoptimer", args[2]);
    }

    private String buildResumeTimerPayload(String[] args) {
        if (args.length < 3) throw new IllegalArgumentException("resumetimer requires: <id>");
        return String.join(";", "resumetimer", args[2]);
    }

    private String buildTexturePayload(String[] args) {
        // /stp texture <id> <posX> <posY> <scale|fullscreen> <rotation> <fadeIn> <opacity> <animIn> <animOut> <speed> <gifloop> <path>
        if (args.length < 14) {
            throw new IllegalArgumentException("texture requires: <id> <posX> <posY> <scale|fullscreen> <rotation> <fadeIn> <opacity> <animIn> <animOut> <speed> <gifloop> <path>");
        }
        String id = args[2];
        String posX = args[3];
        String posY = args[4];
        String scale = args[5];
        // fullscreen is accepted in any case and passed through as typed; any other scale must
        // parse as a double, otherwise the command fails before anything is sent.
        if (!"fullscreen".equalsIgnoreCase(scale)) {
            try {
                Double.parseDouble(scale);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("texture scale must be a number or 'fullscreen', got: " + scale);
            }
        }
        String rotation = args[6];
        String fadeIn = args[7];
        String opacity = args[8];
        String animIn = args[9];
        String animOut = args[10];
        String speed = args[11];
        String gifLoop = args[12];
        // The path is the rest of the line joined with spaces.
        String path = joinFrom(args, 13);
        // Thirteen fields; this layout differs from display, so the stored type decides how a
        // payload is read back.
        return String.join(";", "texture", id, posX, posY, scale, rotation,
                fadeIn, opacity, animIn, animOut,
                speed, gifLoop, path);
    }

    private String buildMoveResetPayload(String[] args) {
        // /stp move_reset <id> <moveType> [animPreset] [time]
        if (args.length < 4) {
            throw new IllegalArgumentException("move_reset requires: <id> <moveType> [animPreset] [time]");
        }
        String id = args[2];
        String moveType = args[3];
        StringBuilder sb = new StringBuilder();
        sb.append("move_reset;").append(id).append(";").append(moveType);
        if (args.length >= 5) sb.append(";").append(args[4]);
        if (args.length >= 6) sb.append(";").append(args[5]);
        return sb.toString();
    }

    // ==================== Tab completion ====================

    private static final String[] SUBCOMMANDS = {"display", "remove", "timer", "counter", "stoptimer", "resumetimer", "move", "move_reset", "texture", "list", "timerconfig"};

    /**
     * Suggestions for the enabled background color at args[8]; builders pass the typed value
     * through without checking it against this list.
     */
    private static final String[] COLORS = {"BLACK", "DARK_BLUE", "DARK_GREEN", "DARK_CYAN", "DARK_RED", "PURPLE", "ORANGE", "LIGHT_GRAY", "GRAY", "DARK_GRAY", "BLUE", "GREEN", "CYAN", "RED", "PINK", "YELLOW", "WHITE", "none"};
    private static final String[] STYLES = {"SQUARE", "ROUNDED", "SQUARE_SMALL", "ROUNDED_SMALL"};
    private static final String[] ANIMATION_IN = {"none", "scale_in", "left_in", "right_in", "up_in", "down_in", "pixelate_in", "glitch_in", "bounce_in", "spin_in"};
    private static final String[] ANIMATION_OUT = {"none", "scale_out", "left_out", "right_out", "up_out", "down_out", "pixelate_out", "glitch_out", "bounce_out", "spin_out"};
    private static final String[] MOVE_TYPES = {"LINEAR", "SMOOTH", "STEP", "BOUNCE"};
    /**
     * Offered at args[8] of move and args[4] of move_reset; NONE matches the default that the list
     * output hides.
     */
    private static final String[] ANIM_PRESETS = {"NONE", "SHAKE", "WIGGLE", "PULSE", "X_CYCLE", "Y_CYCLE", "SPIN",
            "CIRCLE", "FLOAT", "SWING", "HEARTBEAT", "BREATHE", "GLITCH", "WAVE", "BOUNCE",
            "PENDULUM", "VIBRATE", "SWAY"};

    /**
     * Positions may be given as names or numbers; Y uses DOWN where X uses RIGHT.
     */
    private static final String[] POS_X_OPTIONS = {"LEFT", "CENTER", "RIGHT", "0", "25", "50", "75", "100"};
    private static final String[] POS_Y_OPTIONS = {"TOP", "CENTER", "DOWN", "0", "25", "50", "75", "100"};
    private static final List<String> SCALE_OPTIONS = List.of("0.5", "1", "1.5", "2", "3", "5", "10", "50", "100", "1000");
    /**
     * Same as SCALE_OPTIONS plus fullscreen, the only non-numeric scale buildTexturePayload
     * accepts.
     */
    private static final List<String> TEXTURE_SCALE_OPTIONS = List.of("fullscreen", "0.5", "1", "1.5", "2", "3", "5", "10", "50", "100", "1000");
    private static final List<String> BGSCALE_OPTIONS = List.of("0.5", "1", "1.5", "2", "3", "5", "10");
    /**
     * Shared by display opacity and background opacity suggestions.
     */
    private static final List<String> OPACITY_OPTIONS = List.of("0", "0.25", "0.5", "0.75", "1");

    // Color options for move commands; "none" means no color shift.
    // Not suggested for texture displays, which always get "none".
    private static final String[] MOVE_COLOR_OPTIONS = {"none", "BLACK", "DARK_BLUE", "DARK_GREEN", "DARK_CYAN", "DARK_RED", "PURPLE", "ORANGE", "LIGHT_GRAY", "GRAY", "DARK_GRAY", "BLUE", "GREEN", "CYAN", "RED", "PINK", "YELLOW", "WHITE", "#FFFFFF", "#FF55FF", "#55FFFF"};

    // Sound options for timer and counter displays
    private static final String[] SOUND_OPTIONS = {"none", "block.note_block.pling", "block.note_block.bell", "block.note_block.chime", "block.note_block.hat",
            "block.note_block.harp", "block.note_block.bass", "block.note_block.snare", "block.note_block.xylophone",
            "block.note_block.iron_xylophone", "block.note_block.bit", "ui.button.click", "entity.experience_orb.pickup",
            "\"entity.experience_orb.pickup;vol:30\"", "\"block.note_block.pling;vol:50\""};

    /**
     * Bukkit passes the words typed so far including the one being completed, so args.length n
     * means suggestions for args[n-1], filtered case-insensitively by the prefix already typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return filterStartsWith(Arrays.asList(SUBCOMMANDS), args[0]);
        }

        // TimerConfig mode has a different argument shape.
        if (args.length >= 2 && "timerconfig".equalsIgnoreCase(args[0])) {
            // Timerconfig takes no player, so its positions are counted from the mode at args[1].
            if (args.length == 2) return filterStartsWith(List.of("onfinish", "time", "list", "reload", "clear"), args[1]);
            if (args.length == 3) {
                if ("reload".equalsIgnoreCase(args[1])) return Collections.emptyList();
                // Timer ids come from getKnownDisplayIds with @a, so only global display ids are
                // offered here.
                return filterStartsWith(getKnownDisplayIds("@a"), args[2]);
            }
            // Checked before the time-mode rule below because clear and time share the fourth
            // position with different meanings.
            if (args.length == 4 && "clear".equalsIgnoreCase(args[1])) return filterStartsWith(List.of("onfinish", "time"), args[3]);

            // /stp timerconfig clear <id> time <HH:MM:SS>
            if (args.length == 5 && "clear".equalsIgnoreCase(args[1]) && "time".equalsIgnoreCase(args[3])) {
                return filterStartsWith(List.of("00:00:10", "00:00:30", "00:01:00", "00:05:00", "00:10:00"), args[4]);
            }

            // /stp timerconfig time <id> <HH:MM:SS>
            if (args.length == 4 && "time".equalsIgnoreCase(args[1])) {
                return filterStartsWith(List.of("00:00:10", "00:00:30", "00:01:00", "00:05:00", "00:10:00"), args[3]);
            }
            return Collections.emptyList();
        }

        // args.length >= 2: player argument
        if (args.length == 2) return filterStartsWith(getPlayerSuggestions(), args[1]);

        // From here on args[1] is the target, which decides which stored ids and texture paths are
        // suggested.
        String targetArg = args[1];
        String subcommand = args[0].toLowerCase();

        if ("list".equals(subcommand)) {
            if (args.length == 2) return filterStartsWith(getPlayerSuggestions(), args[1]);
            return Collections.emptyList();
        }

        // Each completer handles one argument layout; stoptimer and resumetimer only take an id.
        return switch (subcommand) {
            case "display" -> completeDisplay(args, targetArg);
            case "remove" -> completeRemove(args, targetArg);
            case "timer" -> completeTimer(args, targetArg);
            case "counter", "timercount" -> completeTimerCount(args, targetArg);
            case "move" -> completeMove(args, targetArg);
            case "move_reset" -> completeMoveReset(args, targetArg);
            case "texture" -> completeTexture(args, targetArg);
            case "stoptimer", "resumetimer" -> completeSimpleId(args, targetArg);
            default -> Collections.emptyList();
        };
    }

    /**
     * /stp display <player> <id> <pos> <posY> <scale> <rotation> <mode> ...
     * mode is args[7]; fadeIn begins at 8, 11 or 12 depending on disablebackground/backgroundtexture/enablebackground.
     */
    private List<String> completeDisplay(String[] args, String targetArg) {
        if (args.length == 3) return filterStartsWith(getKnownDisplayIds(targetArg), args[2]);
        if (args.length == 4) return filterStartsWith(Arrays.asList(POS_X_OPTIONS), args[3]);
        if (args.length == 5) return filterStartsWith(Arrays.asList(POS_Y_OPTIONS), args[4]);
        if (args.length == 6) return filterStartsWith(SCALE_OPTIONS, args[5]);
        if (args.length == 7) return filterStartsWith(List.of("0", "15", "45", "90", "-45", "-90"), args[6]);
        if (args.length == 8) return filterStartsWith(BACKGROUND_MODES, args[7]);

        // The texture background check comes before the enabled one because it uses three extra
        // arguments instead of four.
        if (isBackgroundTexture(args[7])) {
            // Texture background: mode is args[7], path is args[8], bgOpacity args[9], bgScale args[10]
            return switch (args.length) {
                case 9 -> filterStartsWith(getTexturePathSuggestions(targetArg), args[8]);
                case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
                case 11 -> filterStartsWith(BGSCALE_OPTIONS, args[10]);
                // The shared tail starts here: fadeIn at args[11], then opacity, animIn and
                // animOut, matching backgroundOptionsIndex 11.
                case 12 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[11]);
                case 13 -> filterStartsWith(OPACITY_OPTIONS, args[12]);
                case 14 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[13]);
                case 15 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[14]);
                default -> Collections.emptyList();
            };
        }

        boolean bgEnabled = isBackgroundEnabled(args[7]);
        if (bgEnabled) {
            // Enabled background: color, opacity, style and scale fill args[8..11], so fadeIn is
            // at args[12].
            return switch (args.length) {
                case 9 -> filterStartsWith(Arrays.asList(COLORS), args[8]);
                case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
                case 11 -> filterStartsWith(Arrays.asList(STYLES), args[10]);
                case 12 -> filterStartsWith(BGSCALE_OPTIONS, args[11]);
                case 13 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[12]);
                case 14 -> filterStartsWith(OPACITY_OPTIONS, args[13]);
                case 15 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[14]);
                case 16 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[15]);
                default -> Collections.emptyList();
            };
        }

        // Disabled background: fadeIn follows the mode directly at args[8].
        return switch (args.length) {
            case 9 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[8]);
            case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
            case 11 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[10]);
            case 12 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[11]);
            default -> Collections.emptyList();
        };
    }

    /**
     * /stp remove <player> <id> [fadeOutTicks]
     */
    private List<String> completeRemove(String[] args, String targetArg) {
        if (args.length == 3) {
            List<String> suggestions = new ArrayList<>();
            // all is offered ahead of the known ids; the builder passes it through as the id like
            // any other word.
            suggestions.add("all");
            suggestions.addAll(getKnownDisplayIds(targetArg));
            return filterStartsWith(suggestions, args[2]);
        }
        return switch (args.length) {
            case 4 -> filterStartsWith(List.of("0", "5", "10", "20"), args[3]);
            default -> Collections.emptyList();
        };
    }

    /**
     * /stp timer <player> <id> <pos> <posY> <scale> <rotation> <mode> ...
     * mode is args[7]; fadeIn begins at 8, 11 or 12 depending on disablebackground/backgroundtexture/enablebackground.
     * After animOut come sound and timer data.
     */
    private List<String> completeTimer(String[] args, String targetArg) {
        if (args.length == 3) return filterStartsWith(getKnownDisplayIds(targetArg), args[2]);
        if (args.length == 4) return filterStartsWith(Arrays.asList(POS_X_OPTIONS), args[3]);
        if (args.length == 5) return filterStartsWith(Arrays.asList(POS_Y_OPTIONS), args[4]);
        if (args.length == 6) return filterStartsWith(SCALE_OPTIONS, args[5]);
        if (args.length == 7) return filterStartsWith(List.of("0", "15", "45", "90", "-45", "-90"), args[6]);
        if (args.length == 8) return filterStartsWith(BACKGROUND_MODES, args[7]);

        if (isBackgroundTexture(args[7])) {
            // Texture background: args[8]=path, args[9]=bgOpacity, args[10]=bgScale, args[11]=fadeIn,
            // args[12]=opacity, args[13]=animIn, args[14]=animOut, args[15]=sound, args[16]=timerData
            return switch (args.length) {
                case 9 -> filterStartsWith(getTexturePathSuggestions(targetArg), args[8]);
                case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
                case 11 -> filterStartsWith(BGSCALE_OPTIONS, args[10]);
                case 12 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[11]);
                case 13 -> filterStartsWith(OPACITY_OPTIONS, args[12]);
                case 14 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[13]);
                case 15 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[14]);
                case 16 -> filterStartsWith(Arrays.asList(SOUND_OPTIONS), args[15]);
                // Durations are suggested inside quotes; parseTimerTime and extractCustomText both
                // handle a quoted time.
                case 17 -> filterStartsWith(List.of("\"00:00:30\"", "\"00:01:00\"", "\"00:05:00\"", "\"00:10:00\"", "\"01:00:00\""), args[16]);
                default -> Collections.emptyList();
            };
        }

        boolean bgEnabled = isBackgroundEnabled(args[7]);

        if (bgEnabled) {
            // Enabled background shifts sound to args[16] and timer data to args[17].
            return switch (args.length) {
                case 9 -> filterStartsWith(Arrays.asList(COLORS), args[8]);
                case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
                case 11 -> filterStartsWith(Arrays.asList(STYLES), args[10]);
                case 12 -> filterStartsWith(BGSCALE_OPTIONS, args[11]);
                case 13 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[12]);
                case 14 -> filterStartsWith(OPACITY_OPTIONS, args[13]);
                case 15 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[14]);
                case 16 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[15]);
                case 17 -> filterStartsWith(Arrays.asList(SOUND_OPTIONS), args[16]);
                case 18 -> filterStartsWith(List.of("\"00:00:30\"", "\"00:01:00\"", "\"00:05:00\"", "\"00:10:00\"", "\"01:00:00\""), args[17]);
                default -> Collections.emptyList();
            };
        }

        // Disabled background puts sound at args[12] and timer data at args[13].
        return switch (args.length) {
            case 9 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[8]);
            case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
            case 11 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[10]);
            case 12 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[11]);
            case 13 -> filterStartsWith(Arrays.asList(SOUND_OPTIONS), args[12]);
            case 14 -> filterStartsWith(List.of("\"00:00:30\"", "\"00:01:00\"", "\"00:05:00\"", "\"00:10:00\"", "\"01:00:00\""), args[13]);
            default -> Collections.emptyList();
        };
    }

    /**
     * /stp counter <player> <id> <pos> <posY> <scale> <rotation> <mode> ...
     * mode is args[7]; fadeIn begins at 8, 11 or 12 depending on disablebackground/backgroundtexture/enablebackground.
     * After animOut come: sound, decimals, text.
     */
    private List<String> completeTimerCount(String[] args, String targetArg) {
        if (args.length == 3) return filterStartsWith(getKnownDisplayIds(targetArg), args[2]);
        if (args.length == 4) return filterStartsWith(Arrays.asList(POS_X_OPTIONS), args[3]);
        if (args.length == 5) return filterStartsWith(Arrays.asList(POS_Y_OPTIONS), args[4]);
        if (args.length == 6) return filterStartsWith(SCALE_OPTIONS, args[5]);
        if (args.length == 7) return filterStartsWith(List.of("0", "15", "45", "90", "-45", "-90"), args[6]);
        if (args.length == 8) return filterStartsWith(BACKGROUND_MODES, args[7]);

        if (isBackgroundTexture(args[7])) {
            // Texture background: offsets are +3 like timer
            return switch (args.length) {
                case 9 -> filterStartsWith(getTexturePathSuggestions(targetArg), args[8]);
                case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
                case 11 -> filterStartsWith(BGSCALE_OPTIONS, args[10]);
                case 12 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[11]);
                case 13 -> filterStartsWith(OPACITY_OPTIONS, args[12]);
                case 14 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[13]);
                case 15 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[14]);
                case 16 -> filterStartsWith(Arrays.asList(SOUND_OPTIONS), args[15]);
                case 17 -> filterStartsWith(List.of("true", "false"), args[16]);
                case 18 -> filterStartsWith(List.of("\"timer\""), args[17]);
                default -> Collections.emptyList();
            };
        }

        boolean bgEnabled = isBackgroundEnabled(args[7]);

        if (bgEnabled) {
            return switch (args.length) {
                case 9 -> filterStartsWith(Arrays.asList(COLORS), args[8]);
                case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
                case 11 -> filterStartsWith(Arrays.asList(STYLES), args[10]);
                case 12 -> filterStartsWith(BGSCALE_OPTIONS, args[11]);
                case 13 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[12]);
                case 14 -> filterStartsWith(OPACITY_OPTIONS, args[13]);
                case 15 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[14]);
                case 16 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[15]);
                case 17 -> filterStartsWith(Arrays.asList(SOUND_OPTIONS), args[16]);
                // The decimals flag is suggested as true or false, the same value
                // buildTimerCountPayload defaults to false.
                case 18 -> filterStartsWith(List.of("true", "false"), args[17]);
                case 19 -> filterStartsWith(List.of("\"timer\""), args[18]);
                default -> Collections.emptyList();
            };
        }

        // Disabled background puts sound at args[12], decimals at args[13] and text at args[14].
        return switch (args.length) {
            case 9 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[8]);
            case 10 -> filterStartsWith(OPACITY_OPTIONS, args[9]);
            case 11 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[10]);
            case 12 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[11]);
            case 13 -> filterStartsWith(Arrays.asList(SOUND_OPTIONS), args[12]);
            case 14 -> filterStartsWith(List.of("true", "false"), args[13]);
            case 15 -> filterStartsWith(List.of("\"timer\""), args[14]);
            default -> Collections.emptyList();
        };
    }

    /**
     * /stp move <player> <id> <x> <y> <scale> <rotation> <moveType> [animPreset] [time] [color]
     */
    private List<String> completeMove(String[] args, String targetArg) {
        return switch (args.length) {
            case 3 -> filterStartsWith(getKnownDisplayIds(targetArg), args[2]);
            case 4 -> filterStartsWith(Arrays.asList(POS_X_OPTIONS), args[3]);
            case 5 -> filterStartsWith(Arrays.asList(POS_Y_OPTIONS), args[4]);
            case 6 -> filterStartsWith(SCALE_OPTIONS, args[5]);
            // Move rotation adds 180 and 360 to the usual angles.
            case 7 -> filterStartsWith(List.of("0", "15", "45", "90", "180", "360", "-45", "-90"), args[6]);
            case 8 -> filterStartsWith(Arrays.asList(MOVE_TYPES), args[7]);
            case 9 -> filterStartsWith(Arrays.asList(ANIM_PRESETS), args[8]);
            case 10 -> filterStartsWith(List.of("0.5", "1", "1.5", "2", "3", "5"), args[9]);
            // No color is offered for texture displays, matching onCommand, which stores none as
            // their move color.
            case 11 -> isKnownTextureId(targetArg, args[2])
                    ? Collections.emptyList()
                    : filterStartsWith(Arrays.asList(MOVE_COLOR_OPTIONS), args[10]);
            default -> Collections.emptyList();
        };
    }

    /**
     * /stp texture <player> <id> <posX> <posY> <scale|fullscreen> <rotation> <fadeIn> <opacity> <animIn> <animOut> <speed> <gifloop> <path>
     */
    private List<String> completeTexture(String[] args, String targetArg) {
        return switch (args.length) {
            case 3 -> filterStartsWith(getKnownDisplayIds(targetArg), args[2]);
            case 4 -> filterStartsWith(Arrays.asList(POS_X_OPTIONS), args[3]);
            case 5 -> filterStartsWith(Arrays.asList(POS_Y_OPTIONS), args[4]);
            case 6 -> filterStartsWith(TEXTURE_SCALE_OPTIONS, args[5]);
            case 7 -> filterStartsWith(List.of("0", "15", "45", "90", "-45", "-90"), args[6]);
            case 8 -> filterStartsWith(List.of("0", "5", "10", "20", "40"), args[7]);
            case 9 -> filterStartsWith(OPACITY_OPTIONS, args[8]);
            case 10 -> filterStartsWith(Arrays.asList(ANIMATION_IN), args[9]);
            case 11 -> filterStartsWith(Arrays.asList(ANIMATION_OUT), args[10]);
            case 12 -> filterStartsWith(List.of("0", "0.5", "1", "1.5", "2"), args[11]);
            case 13 -> filterStartsWith(List.of("true", "false"), args[12]);
            // The path is the last argument, after speed and the gif loop flag.
            case 14 -> filterStartsWith(getTexturePathSuggestions(targetArg), args[13]);
            default -> Collections.emptyList();
        };
    }

    /**
     * /stp move_reset <player> <id> <moveType> [animPreset] [time]
     */
    private List<String> completeMoveReset(String[] args, String targetArg) {
        return switch (args.length) {
            // Only the id, move type, preset and time are completed; move_reset has no position
            // arguments.
            case 3 -> filterStartsWith(getKnownDisplayIds(targetArg), args[2]);
            case 4 -> filterStartsWith(Arrays.asList(MOVE_TYPES), args[3]);
            case 5 -> filterStartsWith(Arrays.asList(ANIM_PRESETS), args[4]);
            case 6 -> filterStartsWith(List.of("0.5", "1", "1.5", "2", "3", "5"), args[5]);
            default -> Collections.emptyList();
        };
    }

    private List<String> completeSimpleId(String[] args, String targetArg) {
        // Stop and resume only take an id; nothing is suggested after it.
        if (args.length == 3) return filterStartsWith(getKnownDisplayIds(targetArg), args[2]);
        return Collections.emptyList();
    }

    // ==================== Action tracking ====================

    private void trackAction(String subcommand, String[] args, Player target, boolean timerVisualUpdateOnly) {
        // Updates server-side tracking for one target after its payload is sent. Displays,
        // counters and textures are recorded by id; remove drops both the display and any timer;
        // timer registers a per-player timer from the parsed timer data instead of calling
        // addDisplay; move and move_reset are not tracked here.
        UUID uuid = target.getUniqueId();
        switch (subcommand) {
            case "display" -> {
                if (args.length >= 3) ServerDisplayManager.addDisplay(uuid, args[2]);
            }
            case "remove" -> {
                if (args.length >= 3) {
                    String id = args[2];
                    ServerDisplayManager.removeDisplay(uuid, id);
                    ServerTimerManager.removeTimer(uuid, id);
                }
            }
            case "timer" -> {
                // A timer re-sent during a timer action dispatch must not register a new
                // per-player timer over the existing one.
                if (timerVisualUpdateOnly) return;
                // Same timer-data position as buildTimerPayload, so the server timer uses the same
                // text the client received.
                String timerData = getTimerData(args);
                if (timerData != null) {
                    int[] time = parseTimerTime(timerData);
                    ServerTimerManager.addTimer(uuid, args[2], time[0], time[1], time[2], extractCustomText(timerData));
                }
            }
            case "counter", "timercount" -> {
                if (args.length >= 3) ServerDisplayManager.addDisplay(uuid, args[2]);
            }
            case "texture" -> {
                if (args.length >= 3) ServerDisplayManager.addDisplay(uuid, args[2]);
            }
            case "stoptimer" -> {
                if (args.length >= 3) ServerTimerManager.stopTimer(uuid, args[2]);
            }
            case "resumetimer" -> {
                if (args.length >= 3) ServerTimerManager.resumeTimer(uuid, args[2]);
            }
        }
    }

    /**
     * Recomputes the timer-data start with the same arithmetic as buildTimerPayload; returns null
     * for fewer than eight arguments or when nothing follows the sound. Example: enablebackground
     * puts the sound at 16, so a one-token sound gives data from args[17].
     */
    private static String getTimerData(String[] args) {
        if (args.length < 8) return null;
        int soundIdx = backgroundOptionsIndex(args[7]) + 4;
        int timerDataIdx = soundIdx + quotedArgLength(args, soundIdx);
        return timerDataIdx < args.length ? joinFrom(args, timerDataIdx) : null;
    }

    // ==================== Timer parsing ====================

    private static int[] parseTimerTime(String timerData) {
        // Null or empty timer data gives a zero duration rather than an error.
        if (timerData == null || timerData.isEmpty()) return new int[]{0, 0, 0};

        // Find the last sequence that looks like a time value (supports H:M:S or M:S)
        // Match pattern: 1-6 digits, colon, 2 digits, [colon, 2 digits]
        Pattern timePattern = Pattern.compile("(\\d{1,6}:\\d{2}:\\d{2}|\\d{1,6}:\\d{2})");
        Matcher timeMatcher = timePattern.matcher(timerData);
        String lastTimeLike = null;
        while (timeMatcher.find()) {
            lastTimeLike = timeMatcher.group(1);
        }

        if (lastTimeLike != null) {
            // Example: 00:05:00 gives {0, 5, 0}; 10:30 gives {0, 10, 30}.
            return parseTimeComponents(lastTimeLike);
        }

        // No time-like pattern found - try the first quoted text as fallback
        Pattern quotedPattern = Pattern.compile("\"([^\"]+)\"");
        Matcher matcher = quotedPattern.matcher(timerData);
        if (matcher.find()) {
            String timeStr = matcher.group(1);
            int[] parsed = parseTimeComponents(timeStr);
            // If the quoted text parses to non-zero time, use it
            if (parsed[0] != 0 || parsed[1] != 0 || parsed[2] != 0) {
                return parsed;
            }
        }

        // Final fallback: take the last word that yields numeric time parts
        String[] parts = timerData.split(" ");
        for (int i = parts.length - 1; i >= 0; i--) {
            String candidate = parts[i];
            // Strip everything except digits and colons
            candidate = candidate.replaceAll("[^0-9:]", "");
            if (!candidate.isEmpty()) {
                String[] tp = candidate.split(":");
                if (tp.length >= 1 && tp.length <= 3) {
                    try {
                        for (String s : tp) Integer.parseInt(s); // Validate all parts are numeric
                        return parseTimeComponents(candidate);
                    } catch (NumberFormatException e) {
                        // Not a valid time, continue
                    }
                }
            }
        }

        return new int[]{0, 0, 0};
    }

    /**
     * One part is seconds, two are minutes and seconds, three are hours, minutes and seconds; more
     * than three leaves all zero. Values are not normalised, so 90 stays {0, 0, 90}. A part too
     * large for int, or an empty part, throws and stops parsing, keeping only the parts read
     * before it.
     */
    private static int[] parseTimeComponents(String timeStr) {
        if (timeStr == null) return new int[]{0, 0, 0};
        String cleaned = timeStr.trim().replaceAll("[^0-9:]", ""); // Clean up any stray chars
        if (cleaned.isEmpty()) return new int[]{0, 0, 0};

        String[] tp = cleaned.split(":");
        int h = 0, m = 0, s = 0;
        try {
            if (tp.length == 3) {
                h = Integer.parseInt(tp[0]);
                m = Integer.parseInt(tp[1]);
                s = Integer.parseInt(tp[2]);
            } else if (tp.length == 2) {
                m = Integer.parseInt(tp[0]);
                s = Integer.parseInt(tp[1]);
            } else if (tp.length == 1) {
                s = Integer.parseInt(tp[0]);
            }
        } catch (NumberFormatException ignored) {
        }
        return new int[]{h, m, s};
    }

    /**
     * Removes the same last time token parseTimerTime used, plus one adjacent quote or escaped
     * quote on each side, and returns the trimmed rest as custom text. Example: "00:05:00" Round
     * ends gives Round ends.
     */
    private static String extractCustomText(String timerData) {
        if (timerData == null || timerData.isEmpty()) return "";

        // Find the time portion (same logic as parseTimerTime) and remove it
        Pattern timePattern = Pattern.compile("(\\d{1,6}:\\d{2}:\\d{2}|\\d{1,6}:\\d{2})");
        Matcher timeMatcher = timePattern.matcher(timerData);
        int lastStart = -1;
        int lastEnd = -1;
        while (timeMatcher.find()) {
            lastStart = timeMatcher.start(1);
            lastEnd = timeMatcher.end(1);
        }

        if (lastStart >= 0) {
            // Found time pattern - remove it from timerData
            int removeStart = lastStart;
            int removeEnd = lastEnd;

            // Check for optional quotes before the time
            if (removeStart >= 2 && timerData.charAt(removeStart - 2) == '\\' && timerData.charAt(removeStart - 1) == '"') {
                removeStart -= 2; // escaped quote: \"
            } else if (removeStart >= 1 && timerData.charAt(removeStart - 1) == '"') {
                removeStart--; // regular quote
            }
            // Check for optional quotes after the time
            if (removeEnd + 1 < timerData.length() && timerData.charAt(removeEnd) == '\\' && timerData.charAt(removeEnd + 1) == '"') {
                removeEnd += 2; // escaped quote: \"
            } else if (removeEnd < timerData.length() && timerData.charAt(removeEnd) == '"') {
                removeEnd++; // regular quote
            }

            String before = timerData.substring(0, removeStart);
            String after = timerData.substring(removeEnd);
            return (before + after).trim();
        }

        // No time found - remove the first quoted part and keep the rest
        Pattern quotedPattern = Pattern.compile("\"([^\"]+)\"");
        Matcher matcher = quotedPattern.matcher(timerData);
        if (matcher.find()) {
            String before = timerData.substring(0, matcher.start());
            String after = timerData.substring(matcher.end());
            return (before + after).trim();
        }

        // No quoted text found - return empty (no custom text)
        return "";
    }

    // ==================== Player resolution ====================

    private List<Player> resolveTargets(String arg) {
        // @a copies the current online players; any other argument must be an exact online name,
        // otherwise the list is empty and onCommand reports the player as not found.
        if ("@a".equals(arg)) {
            return new ArrayList<>(Bukkit.getOnlinePlayers());
        }
        Player player = Bukkit.getPlayerExact(arg);
        if (player != null) return List.of(player);
        return Collections.emptyList();
    }

    private List<String> getPlayerSuggestions() {
        // Online names come first and @a is added last.
        List<String> list = Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
        list.add("@a");
        return list;
    }

    // ==================== Helpers ====================

    private static String joinFrom(String[] args, int start) {
        // Words are joined with single spaces; a start at or past the end gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * Encodes a sound string for network protocol transport.
     * Strips surrounding double quotes (if present) and replaces ';' with '~'
     * so the semicolon-delimited payload isn't broken.
     */
    private static String encodeSoundForProtocol(String sound) {
        // Strip surrounding double quotes
        if (sound.startsWith("\"") && sound.endsWith("\"") && sound.length() > 1) {
            sound = sound.substring(1, sound.length() - 1);
        }
        // Replace semicolons with tildes
        return sound.replace(";", "~");
    }

    private static List<String> filterStartsWith(List<String> options, String input) {
        // Matching is a case-insensitive prefix test, so an empty input returns every option in
        // its original order.
        String lower = input.toLowerCase();
        return options.stream().filter(s -> s.toLowerCase().startsWith(lower)).collect(Collectors.toList());
    }

    private void sendPluginMessage(Player player, String payload) {
        // The frame is a VarInt byte length followed by the UTF-8 text, seven bits per byte with
        // the high bit set on every byte but the last. Example: a 300-byte payload starts with
        // 0xAC 0x02; up to 127 bytes need one prefix byte. The length counts bytes, not
        // characters.
        byte[] stringBytes = payload.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int value = stringBytes.length;
        // VarInt length prefix followed by the UTF-8 bytes
        while (true) {
            if ((value & ~0x7F) == 0) {
                baos.write(value);
                break;
            } else {
                baos.write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
        baos.write(stringBytes, 0, stringBytes.length);
        // The owning plugin and its channel name identify the message; the client reads the length
        // prefix before the text.
        player.sendPluginMessage(plugin, plugin.getChannel(), baos.toByteArray());
    }
}

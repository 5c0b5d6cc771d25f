/*
 * Connects the server to a client mod over one plugin channel. onEnable restores the stored global
 * displays, registers the channel, the command and the PlaceholderAPI expansion when that plugin
 * is present, and starts the live-display and timer-action tasks; onDisable stops both tasks. On
 * join, the player's stored entries are loaded, and one second later every global display and
 * every display the player owns is sent again, with timers rewritten to their remaining time; on
 * quit, each manager drops that player's state. Incoming channel messages update the player's
 * reported texture list. The timer-action methods edit keys under config.yml and save the file at
 * once.
 */
package org.evsario.screentextplugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Main class: registers the channel, the command, the PlaceholderAPI expansion and the tasks,
 * sends stored displays again to joining players and keeps the timer actions in config.yml.
 */
public class ScreenTextPlugin extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * The same name is registered in both directions and handed to other classes through
     * getChannel, so the client has to use it exactly.
     */
    private static final String CHANNEL = "screentext:main";
    // Verzögerung, damit der Client den Kanal registriert hat, bevor gesendet wird
    private static final long JOIN_SYNC_DELAY_TICKS = 20L;

    /**
     * Set only in onEnable, which is why onDisable checks it for null; reloadTimerActionSystem
     * assumes it is already set.
     */
    private TimerFinishActions timerFinishActions;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so edits on disk survive restarts.
        saveDefaultConfig();
        // Must run before the loop below, which reads getGlobalEntries, and before any join loads
        // player entries.
        PluginDisplayPersistence.init(getDataFolder(), getLogger());

        // Outgoing registration allows payloads to be sent on CHANNEL; incoming registration
        // routes client messages to onPluginMessageReceived.
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);

        ScreenTextCommandExecutor executor = new ScreenTextCommandExecutor(this);
        // getCommand returns null when plugin.yml doesn't declare the command, and the next line
        // would then throw.
        PluginCommand command = getCommand("screentextplugin");
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        // Registering only when PlaceholderAPI is loaded lets the plugin enable without it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ScreenTextExpansion(this).register();
        }
        Bukkit.getPluginManager().registerEvents(this, this);

        // Globale Timer stellt PluginDisplayPersistence.init bereits wieder her
        for (Map.Entry<String, PluginDisplayPersistence.StoredEntry> e : PluginDisplayPersistence.getGlobalEntries().entrySet()) {
            // Only registers the live updates here; the payloads reach each player when that
            // player joins.
            LiveDisplayManager.registerGlobal(e.getKey(), e.getValue().payload);
        }
        LiveDisplayManager.startTask(this);
        timerFinishActions = new TimerFinishActions(this);
        timerFinishActions.start();
    }

    @Override
    public void onDisable() {
        LiveDisplayManager.stopTask();
        if (timerFinishActions != null) {
            timerFinishActions.stop();
        }
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(this);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(this);
    }

    public String getChannel() {
        return CHANNEL;
    }

    /**
     * Resolves the placeholders field by field, so that a value holding ';' is sent with '~'
     * instead and can't shift the fields after it.
     */
    public static String resolveClientSafePlaceholders(Player player, String payload) {
        String[] fields = payload.split(";", -1);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].contains("%")) {
                fields[i] = PlaceholderAPI.setPlaceholders(player, fields[i]).replace(";", "~");
            }
        }
        return String.join(";", fields);
    }

    // ==================== Join / Quit ====================

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Pending is set here and cleared by markJoinSynced at the end of the delayed task, which
        // brackets the resend window.
        LiveDisplayManager.markJoinPending(uuid);
        // Loaded right away, before the delay, so getEntries already holds this player's entries
        // when the task runs.
        PluginDisplayPersistence.loadPlayer(uuid);
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // If the player leaves within the 20 ticks, nothing is sent and markJoinSynced is
            // skipped as well.
            if (!player.isOnline()) return;
            for (Map.Entry<String, PluginDisplayPersistence.StoredEntry> e : PluginDisplayPersistence.getGlobalEntries().entrySet()) {
                // Globals are sent first with own=false, so they are not registered per player a
                // second time.
                resendDisplay(player, e.getKey(), e.getValue(), ServerTimerManager.getGlobalTimer(e.getKey()), false);
            }
            for (Map.Entry<String, PluginDisplayPersistence.StoredEntry> e : PluginDisplayPersistence.getEntries(uuid).entrySet()) {
                resendDisplay(player, e.getKey(), e.getValue(), ServerTimerManager.getTimer(uuid, e.getKey()), true);
            }
            LiveDisplayManager.markJoinSynced(uuid);
        }, JOIN_SYNC_DELAY_TICKS);
    }

    private void resendDisplay(Player player, String id, PluginDisplayPersistence.StoredEntry entry,
                               ServerTimerManager.TimerInfo timer, boolean own) {
        // A timer needs a live TimerInfo: a missing or finished one is skipped entirely, and
        // otherwise its payload is rewritten to count from the remaining seconds rather than from
        // the stored duration.
        boolean isTimer = "timer".equalsIgnoreCase(entry.type);
        String payload = entry.payload;
        if (isTimer) {
            if (timer == null || timer.isFinished()) return;
            payload = PluginDisplayPersistence.withTimerSeconds(payload, timer.getRemainingSeconds());
        } else {
            // Only non-timer displays are marked active here; timers are tracked by
            // ServerTimerManager instead.
            ServerDisplayManager.addDisplay(player.getUniqueId(), id);
        }
        // A mutable list, because follow-up messages are appended in a set order: the display,
        // then stoptimer, then move.
        List<String> payloads = new ArrayList<>(List.of(payload));
        // A stopped timer is first sent as running and then paused by the stoptimer message that
        // follows it.
        if (isTimer && timer.isStopped()) {
            payloads.add("stoptimer;" + id);
        }
        // Verschobene Displays: Preset und Farbe an der eigenen Position erneut senden
        if (!"NONE".equals(entry.animPreset) || !"none".equals(entry.moveColor)) {
            // The stored payload already holds the moved position, so pp[2] to pp[5] carry it. For
            // example, "display;hud;LEFT;DOWN;2;0;..." gives
            // "move;hud;LEFT;DOWN;2;0;LINEAR;SHAKE;0;none". Limit 7 leaves the text as one piece.
            String[] pp = payload.split(";", 7);
            payloads.add(String.join(";", "move", id, pp[2], pp[3], pp[4], pp[5], "LINEAR", entry.animPreset, "0", entry.moveColor));
        }
        if (own) {
            // Registers the timer-adjusted payload before resolution, so the live task can resolve
            // it again later.
            LiveDisplayManager.register(player.getUniqueId(), id, payload);
        }
        boolean hasPAPI = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        for (String p : payloads) {
            LiveDisplayManager.sendPayload(this, player, hasPAPI ? resolveClientSafePlaceholders(player, p) : p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        LiveDisplayManager.clearPlayer(uuid);
        ServerDisplayManager.clearPlayer(uuid);
        ServerTimerManager.clearPlayer(uuid);
        PluginDisplayPersistence.unloadPlayer(uuid);
        ClientTextureRegistry.remove(uuid);
    }

    /**
     * The client's texture report, framed like the outgoing messages: a VarInt byte length, then
     * UTF-8.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) return;
        // Reads a VarInt: seven bits per byte, lowest group first, with the high bit set while
        // more bytes follow. For example, 0x85 0x01 gives 5 | 1<<7 = 133 and leaves pos at 2.
        int length = 0;
        int pos = 0;
        for (int shift = 0; pos < message.length; shift += 7) {
            byte b = message[pos++];
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        // The length is clamped to the bytes after the prefix, so a length larger than the message
        // reads only what is there instead of throwing.
        String text = new String(message, pos, Math.min(length, message.length - pos), StandardCharsets.UTF_8);
        // Any text other than these two forms is ignored.
        if ("textures_clear".equals(text)) {
            ClientTextureRegistry.clear(player.getUniqueId());
        } else if (text.startsWith("textures;")) {
            ClientTextureRegistry.add(player.getUniqueId(), text.substring("textures;".length()));
        }
    }

    // ==================== Timer actions (config.yml) ====================

    public FileConfiguration getTimerConfig() {
        // Timer actions share the main config.yml rather than a separate file.
        return getConfig();
    }

    public void reloadTimerActionSystem() {
        // Rereads the file from disk first, so hand edits such as a new check interval take effect
        // when start is called again.
        reloadConfig();
        timerFinishActions.start();
    }

    public void addTimerOnFinishCommand(String timerId, String command) {
        // Commands pile up as a string list in the order they were added, e.g.
        // timer-actions.boss.onfinish.
        appendAndSave("timer-actions." + timerId + ".onfinish", command);
    }

    public void addTimerOnTimeCommand(String timerId, int seconds, String command) {
        // The threshold in seconds becomes part of the key, e.g. 60 gives
        // timer-actions.boss.time.60.
        appendAndSave("timer-actions." + timerId + ".time." + seconds, command);
    }

    public void clearTimerActions(String timerId) {
        // Also removes the timer-finish-actions entry for the same id.
        clearAndSave("timer-actions." + timerId, "timer-finish-actions." + timerId);
    }

    public void clearTimerOnFinishActions(String timerId) {
        clearAndSave("timer-actions." + timerId + ".onfinish", "timer-finish-actions." + timerId + ".commands");
    }

    public void clearTimerTimeActions(String timerId) {
        clearAndSave("timer-actions." + timerId + ".time");
    }

    public void clearTimerTimeActionAt(String timerId, int seconds) {
        clearAndSave("timer-actions." + timerId + ".time." + seconds);
    }

    private void appendAndSave(String path, String command) {
        // getStringList gives an empty list for a missing path, so the first add creates the key.
        // The result is copied into an ArrayList before appending.
        List<String> commands = new ArrayList<>(getConfig().getStringList(path));
        commands.add(command);
        getConfig().set(path, commands);
        saveConfig();
    }

    private void clearAndSave(String... paths) {
        for (String path : paths) {
            // Setting null removes the key together with everything below it.
            getConfig().set(path, null);
        }
        saveConfig();
    }

    /**
     * "01:30:00" gives 5400. Minutes and seconds take two digits below 60.
     */
    public static int parseHhMmSsToSeconds(String time) {
        // Hours take one to six digits; minutes and seconds must be 00 to 59, so "1:99" is
        // refused. For example, "00:01:00" gives 0 + 60 + 0 = 60.
        if (time == null || !time.matches("\\d{1,6}:[0-5]\\d:[0-5]\\d")) {
            throw new IllegalArgumentException("expected HH:MM:SS, got '" + time + "'");
        }
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }
}

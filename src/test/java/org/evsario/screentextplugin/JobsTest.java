/*
 * Tests each plugin feature end to end through inherited server helpers. Commands are issued with
 * console, whose reply string is checked; the messages sent to a player are read with last or the
 * received list; and stored state is checked through the managers and the YAML files in the data
 * folder. Some checks depend on real elapsed time as well as on driven ticks, so those tests sleep
 * between steps.
 */
package org.evsario.screentextplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** One test for each job of JOBS.md, run through the stand-in server. */
class JobsTest extends StandInServer {

    /**
     * Fills every argument from posX up to the text. Disablebackground shows up in the payload as
     * false;BLACK;0;SQUARE;1.0, as job02 asserts. The surrounding spaces let it sit between the id
     * and the trailing arguments.
     */
    private static final String DISPLAY = " CENTER TOP 1 0 disablebackground 10 1 none none ";

    @Test
    void job01_startAndStop() throws Exception {
        assertTrue(Bukkit.getMessenger().isOutgoingChannelRegistered(plugin, "screentext:main"));
        assertTrue(Bukkit.getMessenger().getIncomingChannels().contains("screentext:main"));
        assertEquals(plugin, Bukkit.getPluginManager().getCommand("stp").getPlugin());
        // Zero, because no player has joined yet.
        assertEquals("0", PlaceholderAPI.setPlaceholders(null, "%stp_server_online%"));
        // Two pending tasks, matching the live-display task and the timer-action task started in
        // onEnable.
        assertEquals(2, Bukkit.getScheduler().getPendingTasks().size());

        // A global ten-minute timer has to survive restart from disk with its time still running;
        // the bound of 590 allows ten seconds of drift.
        console("stp timer @a t" + DISPLAY + "none \"00:10:00\"");
        restart();
        assertEquals("timer", PluginDisplayPersistence.getGlobalEntry("t").type);
        assertTrue(ServerTimerManager.getGlobalTimer("t").getRemainingSeconds() > 590);

        // Disabling has to cancel both tasks and unregister both channel directions.
        plugin.setEnabled(false);
        assertTrue(Bukkit.getScheduler().getPendingTasks().isEmpty());
        assertFalse(Bukkit.getMessenger().isOutgoingChannelRegistered(plugin, "screentext:main"));
        assertTrue(Bukkit.getMessenger().getIncomingChannels().isEmpty());
    }

    @Test
    void job02_showTextDisplay() {
        Player steve = join("Steve");
        assertEquals("§aSent §edisplay§a to §e1§a player(s).",
                console("stp display Steve hud" + DISPLAY + "Hello %stp_player_world%"));
        // The world name resolves in the copy sent to the player, while the stored payload keeps
        // the raw placeholder so it can be resolved again later.
        assertEquals("display;hud;CENTER;TOP;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;Hello world", last(steve));
        assertTrue(ServerDisplayManager.isDisplayActive(steve.getUniqueId(), "hud"));
        File playerFile = new File(plugin.getDataFolder(), "displays/" + steve.getUniqueId() + ".yml");
        assertEquals("display;hud;CENTER;TOP;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;Hello %stp_player_world%",
                YamlConfiguration.loadConfiguration(playerFile).getString("hud.payload"));

        // An @a target is stored in displays/global.yml rather than in a per-player file.
        console("stp display @a all_hud" + DISPLAY + "Hi");
        assertEquals("display", YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "displays/global.yml")).getString("all_hud.type"));
    }

    @Test
    void job03_removeDisplay() {
        Player steve = join("Steve");
        console("stp timer Steve t" + DISPLAY + "none \"00:01:00\"");
        console("stp display Steve hud" + DISPLAY + "x %stp_player_x%");
        // The 5 passes through as the last field of the remove message.
        console("stp remove Steve hud 5");
        assertEquals("remove;hud;5", last(steve));
        assertNull(PluginDisplayPersistence.getEntry(steve.getUniqueId(), "hud"));
        assertFalse(ServerDisplayManager.isDisplayActive(steve.getUniqueId(), "hud"));
        // After removal, moving the player must not trigger a live update for the removed display,
        // so the count stays the same after four ticks.
        int sent = steve.received.size();
        steve.location = new Location(steve.getWorld(), 9, 64, 0);
        ticks(4);
        assertEquals(sent, steve.received.size());

        // "all" also drops the player's timers and every stored entry.
        console("stp remove Steve all");
        assertNull(ServerTimerManager.getTimer(steve.getUniqueId(), "t"));
        assertTrue(PluginDisplayPersistence.getEntries(steve.getUniqueId()).isEmpty());
    }

    @Test
    void job04_countdownTimer() {
        Player steve = join("Steve");
        console("stp timer @a boss" + DISPLAY + "block.note_block.pling \"Boss in\" \"00:01:30\"");
        // The sound and the quoted text and time stay together in the last field.
        assertEquals("timer;boss;CENTER;TOP;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;block.note_block.pling;\"Boss in\" \"00:01:30\"",
                last(steve));
        ServerTimerManager.TimerInfo global = ServerTimerManager.getGlobalTimer("boss");
        // 00:01:30 gives 90 s, or 90,000 ms. The custom text keeps its quotes, and a global timer
        // also yields a per-player timer.
        assertEquals(90_000L, global.totalDurationMs);
        assertEquals("\"Boss in\"", global.customText);
        assertNotNull(ServerTimerManager.getTimer(steve.getUniqueId(), "boss"));
        // The persisted start time equals the live one, so a restart resumes the same countdown.
        assertEquals(global.startTime, PluginDisplayPersistence.getGlobalEntry("boss").timer.startTime);
    }

    @Test
    void job05_counterDisplay() {
        Player steve = join("Steve");
        console("stp counter Steve c" + DISPLAY + "none 2 Kills: %stp_player_stat_kills%");
        // The kills placeholder resolves to 0 before sending.
        assertEquals("counter;c;CENTER;TOP;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;none;2;Kills: 0", last(steve));
        console("stp timercount Steve c2" + DISPLAY + "none false Score");
        assertEquals("timercount", PluginDisplayPersistence.getEntry(steve.getUniqueId(), "c2").type);
        assertTrue(ServerDisplayManager.isDisplayActive(steve.getUniqueId(), "c"));
    }

    @Test
    void job06_pauseAndResumeTimer() {
        Player steve = join("Steve");
        console("stp timer Steve t" + DISPLAY + "none \"00:05:00\"");
        console("stp stoptimer Steve t");
        // Stop and resume each send a message and update both the live timer and the persisted
        // stopped flag.
        assertEquals("stoptimer;t", last(steve));
        assertTrue(ServerTimerManager.getTimer(steve.getUniqueId(), "t").isStopped());
        assertTrue(PluginDisplayPersistence.getEntry(steve.getUniqueId(), "t").timer.stopped);
        console("stp resumetimer Steve t");
        assertEquals("resumetimer;t", last(steve));
        assertFalse(ServerTimerManager.getTimer(steve.getUniqueId(), "t").isStopped());
        assertFalse(PluginDisplayPersistence.getEntry(steve.getUniqueId(), "t").timer.stopped);
    }

    @Test
    void job07_moveAndReset() {
        Player steve = join("Steve");
        console("stp display Steve hud" + DISPLAY + "x %stp_player_x%");
        console("stp move Steve hud LEFT DOWN 2 45 SMOOTH SHAKE 1.5 RED");
        // The move message carries position, easing, preset, duration and colour in that order.
        assertEquals("move;hud;LEFT;DOWN;2;45;SMOOTH;SHAKE;1.5;RED", last(steve));
        PluginDisplayPersistence.StoredEntry entry = PluginDisplayPersistence.getEntry(steve.getUniqueId(), "hud");
        // The stored payload takes the new position, so live updates after a move use it; x=7
        // shows up as "x 7".
        assertTrue(entry.payload.startsWith("display;hud;LEFT;DOWN;2;45;"));
        assertEquals("SHAKE", entry.animPreset);
        assertEquals("RED", entry.moveColor);
        steve.location = new Location(steve.getWorld(), 7, 64, 0);
        ticks(2);
        assertTrue(last(steve).startsWith("display;hud;LEFT;DOWN;2;45;") && last(steve).endsWith("x 7"));

        // move_reset restores the first position and sets the preset back to NONE on the same
        // entry object.
        console("stp move_reset Steve hud LINEAR NONE 1");
        assertEquals("move_reset;hud;LINEAR;NONE;1", last(steve));
        assertTrue(entry.payload.startsWith("display;hud;CENTER;TOP;1;0;"));
        assertEquals("NONE", entry.animPreset);
        steve.location = new Location(steve.getWorld(), 8, 64, 0);
        ticks(2);
        assertTrue(last(steve).startsWith("display;hud;CENTER;TOP;1;0;"));
    }

    @Test
    void job08_textureDisplay() {
        Player steve = join("Steve");
        console("stp texture Steve tex CENTER TOP fullscreen 0 10 1 none none 1 true screentext:textures/a.gif");
        assertEquals("texture;tex;CENTER;TOP;fullscreen;0;10;1;none;none;1;true;screentext:textures/a.gif", last(steve));
        assertEquals("texture", PluginDisplayPersistence.getEntry(steve.getUniqueId(), "tex").type);
        assertTrue(ServerDisplayManager.isDisplayActive(steve.getUniqueId(), "tex"));
        int sent = steve.received.size();
        // An invalid scale is refused before anything is sent, so the count of received messages
        // stays the same.
        assertEquals("§cInvalid arguments: texture scale must be a number or 'fullscreen', got: big",
                console("stp texture Steve tex CENTER TOP big 0 10 1 none none 1 true a.png"));
        assertEquals(sent, steve.received.size());
    }

    @Test
    void job09_listDisplays() {
        Player steve = join("Steve");
        // Made an operator so the list command is allowed when Steve runs it.
        steve.op = true;
        console("stp display @a g" + DISPLAY + "Hi");
        console("stp timer Steve t" + DISPLAY + "none \"00:05:00\"");
        console("stp stoptimer Steve t");
        console("stp move Steve t LEFT TOP 1 0 LINEAR PULSE");
        Bukkit.dispatchCommand(steve, "stp list");
        assertTrue(steve.messages.contains("  §7- §fg §8[§bdisplay§8]"));
        // Only t is counted as Steve's own; the global g is listed separately.
        assertTrue(steve.messages.contains("§6§lSteve's Displays: §f1"));
        // A stopped five-minute timer shows 04:59 and its move preset in the list.
        assertTrue(steve.messages.contains("  §7- §ft §8[§btimer§8] §d[PULSE] §e(stopped: 04:59)"));
        console("stp list Alex");
        assertEquals("§cPlayer not found: Alex", consoleMessage(1));
    }

    @Test
    void job10_timerActionsConfig() throws Exception {
        // Each timerconfig command writes to disk straight away, as the fresh load from config.yml
        // shows; 00:01:00 is stored under the key 60.
        console("stp timerconfig onfinish boss say {timer_id} is over");
        console("stp timerconfig time boss 00:01:00 say one minute");
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(configFile);
        assertEquals(List.of("say {timer_id} is over"), saved.getStringList("timer-actions.boss.onfinish"));
        assertEquals(List.of("say one minute"), saved.getStringList("timer-actions.boss.time.60"));
        console("stp timerconfig list boss");
        assertTrue(Bukkit.getConsoleSender().messages.contains("    §7- §fsay one minute"));
        console("stp timerconfig clear boss time 00:01:00");
        assertTrue(plugin.getTimerConfig().getStringList("timer-actions.boss.time.60").isEmpty());
        // Clearing the whole id removes its section, not just the lists inside it.
        console("stp timerconfig clear boss");
        assertNull(YamlConfiguration.loadConfiguration(configFile).getConfigurationSection("timer-actions.boss"));

        // The interval is edited on disk, so only the reload can make it visible; the task count
        // stays at two afterwards.
        saved.set("timer-finish-check-interval-ticks", 5);
        saved.save(configFile);
        assertEquals("§aConfig reloaded. Timer action system refreshed.", console("stp timerconfig reload"));
        assertEquals(5L, plugin.getTimerConfig().getLong("timer-finish-check-interval-ticks"));
        assertEquals(2, Bukkit.getScheduler().getPendingTasks().size());
    }

    @Test
    void job11_timerActionsRun() throws Exception {
        Player steve = join("Steve");
        // All three actions sit at the one-second mark: wait_ticks: 3 delays the note after it.
        // Note isn't a real command, so each run shows up as an Unknown command reply, with
        // {threshold} as 1 and {remaining} as 00:00:01.
        console("stp timerconfig time g 00:00:01 wait_ticks: 3");
        console("stp timerconfig time g 00:00:01 note {timer_id} {threshold} {remaining}");
        console("stp timerconfig onfinish g note done {timer_id}");
        console("stp timer @a g" + DISPLAY + "none \"00:00:02\"");
        // Some time must pass before the check, or the timer still reads 2 whole seconds.
        Thread.sleep(10);
        // The extra 3 ticks cover the wait_ticks delay.
        ticks(20 + 3);
        assertEquals("Unknown command: note g 1 00:00:01", consoleMessage(0));
        // After more real time the timer ends: the onfinish note runs, and the timer disappears
        // from the global and per-player managers and from persistence.
        Thread.sleep(1100);
        ticks(21);
        assertEquals("Unknown command: note done g", consoleMessage(0));
        assertNull(ServerTimerManager.getGlobalTimer("g"));
        assertNull(PluginDisplayPersistence.getGlobalEntry("g"));
        assertNull(ServerTimerManager.getTimer(steve.getUniqueId(), "g"));
    }

    @Test
    void job12_livePlaceholderDisplays() throws Exception {
        Player steve = join("Steve");
        console("stp display Steve pos" + DISPLAY + "X %stp_player_x%");
        // With an unchanged position, two more ticks send nothing, so a live display is only
        // resent when its resolved text changes.
        ticks(2);
        int sent = steve.received.size();
        ticks(2);
        assertEquals(sent, steve.received.size());
        steve.location = new Location(steve.getWorld(), 12.5, 64, 0);
        ticks(2);
        // x=12.5 shows as 12.
        assertTrue(last(steve).endsWith(";X 12"));

        // A one-second timer that has run out loses its stored entry within two ticks.
        console("stp timer Steve t" + DISPLAY + "none %stp_timer_t% \"00:00:01\"");
        Thread.sleep(1050);
        ticks(2);
        assertNull(PluginDisplayPersistence.getEntry(steve.getUniqueId(), "t"));
    }

    @Test
    void job13_placeholders() throws InterruptedException {
        // Ticks 60 ms apart: the tick time is the stand-in's measured one, not one read from TPS.
        ticks(1);
        Thread.sleep(60);
        ticks(1);
        // mspt is formatted to one decimal from Bukkit.getAverageTickTime.
        assertEquals("%.1f".formatted(Bukkit.getAverageTickTime()), PlaceholderAPI.setPlaceholders(null, "%stp_server_mspt%"));
        Player steve = join("Steve");
        steve.materialStatistics.put(Statistic.CRAFT_ITEM, Map.of(Material.DIAMOND_SWORD, 2, Material.SHIELD, 1));
        steve.materialStatistics.put(Statistic.MINE_BLOCK, Map.of(Material.STONE, 5));
        // Items crafted sums CRAFT_ITEM over all materials, 2 + 1 = 3; blocks mined reads the 5
        // stone.
        assertEquals("3 5", PlaceholderAPI.setPlaceholders(steve, "%stp_player_stat_items_crafted% %stp_player_stat_blocks_mined%"));
        steve.gameMode = GameMode.CREATIVE;
        steve.health = 15;
        console("stp timer Steve t" + DISPLAY + "none \"Go\" \"00:02:00\"");
        console("stp display Steve hud" + DISPLAY + "Hi");
        // Health 15 gives 75; a two-minute timer a moment after it starts reads 1 minute. The
        // replace calls normalise case and quotes.
        assertEquals("creative 1 75 hud 1 Go true",
                PlaceholderAPI.setPlaceholders(steve, "%stp_player_gamemode% %stp_player_online_creative% "
                        + "%stp_player_health_percent% %stp_display_list% %stp_timer_t_minutes% %stp_timer_t_text% %stp_timer_t_active%")
                        .replace("CREATIVE", "creative").replace("\"", ""));
        assertTrue(PlaceholderAPI.setPlaceholders(null, "%stp_time%").matches("\\d{2}:\\d{2}:\\d{2}"));
        // Without a player, server placeholders resolve and player ones are left as written.
        assertEquals("1 %stp_player_x%", PlaceholderAPI.setPlaceholders(null, "%stp_player_online_creative% %stp_player_x%"));
    }

    @Test
    void job14_tabCompletion() {
        Player steve = join("Steve");
        console("stp display Steve hud" + DISPLAY + "Hi");
        // Completion filters by prefix, offers players and then @a for the target, and offers
        // "all" before the player's display ids.
        assertEquals(List.of("display"), Bukkit.tabComplete(steve, "stp dis"));
        assertEquals(List.of("Steve", "@a"), Bukkit.tabComplete(steve, "stp remove "));
        assertEquals(List.of("all", "hud"), Bukkit.tabComplete(steve, "stp remove Steve "));
        assertEquals(List.of("onfinish", "time"), Bukkit.tabComplete(steve, "stp timerconfig clear x "));
    }

    @Test
    void job15_rejoinAndRestart() throws Exception {
        Player steve = join("Steve");
        console("stp display Steve hud" + DISPLAY + "Hello");
        console("stp timer Steve t" + DISPLAY + "none \"00:01:00\"");
        console("stp timer Steve p" + DISPLAY + "none \"00:02:00\"");
        console("stp stoptimer Steve p");
        console("stp move Steve hud LEFT DOWN 2 0 LINEAR SHAKE");
        console("stp display @a g" + DISPLAY + "Online %stp_server_online%");
        // Quitting drops the per-player timer from memory; it has to come back from the stored
        // entry.
        Bukkit.quit("Steve");
        assertNull(ServerTimerManager.getTimer(steve.getUniqueId(), "t"));

        // The first pass checks a rejoin; the second runs after restart, so everything has to come
        // from disk.
        for (int run = 0; run < 2; run++) {
            steve = join("Steve");
            List<String> got = steve.received;
            assertTrue(got.contains("display;g;CENTER;TOP;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;Online 1"), got::toString);
            assertTrue(got.contains("display;hud;LEFT;DOWN;2;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;Hello"), got::toString);
            // The moved display is sent at its new position, followed by a move that carries its
            // SHAKE preset.
            assertTrue(got.contains("move;hud;LEFT;DOWN;2;0;LINEAR;SHAKE;0;none"), got::toString);
            // A one-minute timer rejoined moments later carries its remaining time, 00:00:5x,
            // instead of 00:01:00.
            assertTrue(got.stream().anyMatch(p -> p.matches("timer;t;.*;\"00:00:5\\d\"")), got::toString);
            // The stopped timer p has to be followed directly by its stoptimer message.
            assertEquals("stoptimer;p", got.get(got.indexOf(got.stream().filter(p -> p.startsWith("timer;p;")).findFirst().get()) + 1));
            assertTrue(ServerDisplayManager.isDisplayActive(steve.getUniqueId(), "hud"));
            restart();
        }
    }

    @Test
    void job16_clientTextureReport() {
        Player steve = join("Steve");
        steve.sendFromClient("screentext:main", "textures;a:b.png|c:d.png");
        List<String> offered = Bukkit.tabComplete(steve, "stp texture Steve x CENTER TOP 1 0 0 1 none none 1 true ");
        // Paths reported by the client are offered first when completing the texture argument.
        assertEquals(List.of("a:b.png", "c:d.png"), offered.subList(0, 2));
        steve.sendFromClient("screentext:main", "textures_clear");
        assertTrue(ClientTextureRegistry.get(steve.getUniqueId()).isEmpty());
        steve.sendFromClient("screentext:main", "textures;e.png");
        // Quitting removes the reported textures even though they were sent after the clear.
        Bukkit.quit("Steve");
        assertTrue(ClientTextureRegistry.get(steve.getUniqueId()).isEmpty());
    }
}

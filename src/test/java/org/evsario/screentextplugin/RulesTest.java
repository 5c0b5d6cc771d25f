/*
 * Tests the rules behind the jobs and their error replies. These cover payload field order for
 * each background mode, escaping of ';' in sounds and resolved values, timer text and time
 * parsing, pause arithmetic, threshold actions with delays, pruning on load, move originals,
 * placeholder edge cases, and the cap on the client texture list.
 */
package org.evsario.screentextplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, and their error paths. */
class RulesTest extends StandInServer {

    /**
     * Fills the arguments between the background fields and the text, with spaces so they can be
     * joined into a command.
     */
    private static final String OPTIONS = " 10 1 none none ";

    @Test
    void payloadFieldOrderForEachBackgroundMode() {
        Player steve = join("Steve");
        console("stp display Steve a CENTER TOP 1 0 enablebackground RED 0.5 ROUNDED 2" + OPTIONS + "Hi there");
        // enablebackground gives true, colour, opacity, shape and a size-like field;
        // backgroundtexture gives texture, path and 0.8, with SQUARE as the default shape.
        assertEquals("display;a;CENTER;TOP;1;0;true;RED;0.5;ROUNDED;2;10;1;none;none;Hi there", last(steve));
        console("stp display Steve b CENTER TOP 1 0 backgroundtexture ns:bg.png 0.8 1.5" + OPTIONS + "Hi");
        assertEquals("display;b;CENTER;TOP;1;0;texture;ns:bg.png;0.8;SQUARE;1.5;10;1;none;none;Hi", last(steve));
        // A timer also accepts true in place of enablebackground, and 00:00:42 gives 42,000 ms.
        console("stp timer Steve t CENTER TOP 1 0 true RED 0.5 ROUNDED 2" + OPTIONS + "none \"00:00:42\"");
        assertEquals(42_000L, ServerTimerManager.getTimer(steve.getUniqueId(), "t").totalDurationMs);
        console("stp counter Steve c CENTER TOP 1 0 backgroundtexture ns:bg.png 0.8 1.5" + OPTIONS + "none true Count");
        assertEquals("counter;c;CENTER;TOP;1;0;texture;ns:bg.png;0.8;SQUARE;1.5;10;1;none;none;none;true;Count", last(steve));
    }

    @Test
    void quotedSoundOverSeveralWordsIsEncoded() {
        Player steve = join("Steve");
        console("stp timer Steve t CENTER TOP 1 0 disablebackground" + OPTIONS + "\"block.note_block.pling;vol:50 pitch:2\" \"00:00:30\"");
        // Inside the quoted sound, ';' becomes '~' and the spaces are kept, so the field count
        // stays the same.
        assertTrue(last(steve).endsWith(";none;none;block.note_block.pling~vol:50 pitch:2;\"00:00:30\""), last(steve));
        assertEquals(30_000L, ServerTimerManager.getTimer(steve.getUniqueId(), "t").totalDurationMs);
    }

    @Test
    void timerDataParsing() {
        Player steve = join("Steve");
        // Only the last quoted token is read as the time, so "Wave 10:00 in" stays text. "00:45"
        // reads as 45 s.
        console("stp timer Steve last CENTER TOP 1 0 disablebackground" + OPTIONS + "none \"Wave 10:00 in\" \"00:45\"");
        ServerTimerManager.TimerInfo last = ServerTimerManager.getTimer(steve.getUniqueId(), "last");
        assertEquals(45_000L, last.totalDurationMs);
        assertEquals("\"Wave 10:00 in\"", last.customText);
        // A quoted plain number counts as seconds, and the unquoted word after it becomes the
        // custom text.
        console("stp timer Steve quoted CENTER TOP 1 0 disablebackground" + OPTIONS + "none \"90\" left");
        ServerTimerManager.TimerInfo quoted = ServerTimerManager.getTimer(steve.getUniqueId(), "quoted");
        assertEquals(90_000L, quoted.totalDurationMs);
        assertEquals("left", quoted.customText);
    }

    @Test
    void timerPauseAndResumeArithmetic() throws Exception {
        long now = System.currentTimeMillis();
        // The asserted arithmetic shows the argument order: start, duration, text, stopped, stop
        // time, paused total. Here 60 - 30 + 15 = 45 s remain.
        ServerTimerManager.TimerInfo resumed = new ServerTimerManager.TimerInfo(now - 30_000, 60_000, "", false, 0, 15_000);
        assertEquals(45, resumed.getRemainingSeconds());
        // Stopped 70 s after starting a 60 s timer: remaining clamps to 0, yet a paused timer
        // doesn't count as finished.
        ServerTimerManager.TimerInfo paused = new ServerTimerManager.TimerInfo(now - 90_000, 60_000, "", true, now - 20_000, 0);
        assertEquals(0, paused.getRemainingMs());
        assertFalse(paused.isFinished());
        ServerTimerManager.TimerInfo live = new ServerTimerManager.TimerInfo(10_000, "");
        live.stop();
        Thread.sleep(120);
        // While stopped, repeated reads return the same remaining time.
        assertEquals(live.getRemainingMs(), live.getRemainingMs());
        live.resume();
        // Resuming adds the pause of at least 100 ms to the paused total, so less than 150 ms of
        // the 10 s is used.
        assertTrue(live.getPausedDurationMs() >= 100 && live.getRemainingMs() > 9_850, () -> "" + live.getRemainingMs());
    }

    @Test
    void thresholdsFireOnceWithDelaysAndVariables() {
        console("stp timerconfig time x 00:00:05 note {timer_id} {threshold} {threshold_time} {remaining_seconds}");
        // wait: 1 holds back the commands after it by 20 ticks, and wait_ticks: 10 by 10, as the
        // tick counts between the asserted messages show.
        console("stp timerconfig time x 00:00:05 wait: 1");
        console("stp timerconfig time x 00:00:05 note A");
        console("stp timerconfig time x 00:00:05 wait_ticks: 10");
        console("stp timerconfig time x 00:00:05 note B");
        console("stp timerconfig time x 00:00:02 note never");
        // Started 4.5 s into 10 s, so the 5-second mark is close; the 2-second mark isn't reached
        // during the test.
        ServerTimerManager.restoreGlobalTimer("x", new ServerTimerManager.TimerInfo(System.currentTimeMillis() - 4_500, 10_000, "", false, 0, 0));
        ticks(21);
        assertEquals("Unknown command: note x 5 00:00:05 5", consoleMessage(0));
        ticks(18);
        assertEquals("Unknown command: note x 5 00:00:05 5", consoleMessage(0));
        ticks(1);
        assertEquals("Unknown command: note A", consoleMessage(0));
        ticks(9);
        assertEquals("Unknown command: note A", consoleMessage(0));
        ticks(1);
        assertEquals("Unknown command: note B", consoleMessage(0));

        int count = Bukkit.getConsoleSender().messages.size();
        // The same id restored with the 5-second mark still ahead gives no new console message
        // within 40 ticks.
        ServerTimerManager.restoreGlobalTimer("x", new ServerTimerManager.TimerInfo(System.currentTimeMillis() - 4_600, 10_000, "", false, 0, 0));
        ticks(40);
        assertEquals(count, Bukkit.getConsoleSender().messages.size());
    }

    @Test
    void globalRemovalPrunesOlderPlayerEntryOnLoad() {
        Player steve = join("Steve");
        console("stp display Steve x CENTER TOP 1 0 disablebackground" + OPTIONS + "Hi");
        Bukkit.quit("Steve");
        // The global removal happens while Steve is offline; his older per-player entry is dropped
        // when he joins again.
        console("stp remove @a x");
        steve = join("Steve");
        assertTrue(steve.received.isEmpty(), steve.received::toString);
        assertFalse(new File(plugin.getDataFolder(), "displays/" + steve.getUniqueId() + ".yml").exists());
    }

    @Test
    void withTimerSecondsReplacesTheLastTimeInTheTimerData() {
        String payload = "timer;t;C;T;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;none;\"Wave 10:00\" \"00:05:00\"";
        // 3725 = 1*3600 + 2*60 + 5, which gives 01:02:05. A negative value gives 00:00:00, only
        // the last time is changed, and a payload without one comes back unchanged.
        assertEquals(payload.replace("00:05:00", "01:02:05"), PluginDisplayPersistence.withTimerSeconds(payload, 3725));
        assertEquals(payload.replace("00:05:00", "00:00:00"), PluginDisplayPersistence.withTimerSeconds(payload, -4));
        assertEquals("display;hud;Hi", PluginDisplayPersistence.withTimerSeconds("display;hud;Hi", 5));
    }

    @Test
    void moveKeepsTheFirstOriginalUntilReset() {
        Player steve = join("Steve");
        console("stp display Steve hud CENTER TOP 1 0 disablebackground" + OPTIONS + "Hi");
        String original = PluginDisplayPersistence.getEntry(steve.getUniqueId(), "hud").payload;
        console("stp move Steve hud LEFT TOP 1 0 LINEAR");
        console("stp move Steve hud RIGHT DOWN 2 90 LINEAR WAVE 1 BLUE");
        PluginDisplayPersistence.StoredEntry entry = PluginDisplayPersistence.getEntry(steve.getUniqueId(), "hud");
        // originalPayload keeps the state from before the first move, and each move replaces the
        // colour.
        assertEquals(original, entry.originalPayload);
        assertEquals("BLUE", entry.moveColor);
        console("stp move_reset Steve hud LINEAR");
        // The reset brings back that original payload and sets the colour to none.
        assertEquals(original, entry.payload);
        assertEquals("none", entry.moveColor);
    }

    @Test
    void placeholderSplits() {
        Player steve = join("Steve");
        console("stp timer Steve boss_fight CENTER TOP 1 0 disablebackground" + OPTIONS + "none \"00:01:30\"");
        console("stp timer @a x CENTER TOP 1 0 disablebackground" + OPTIONS + "none \"02:00:00\"");
        // The id itself contains '_'. 1:30 reads as 1 minute and 89 or 90 total seconds, depending
        // on elapsed time.
        assertTrue(PlaceholderAPI.setPlaceholders(steve, "%stp_timer_boss_fight_minutes% %stp_timer_boss_fight_total_seconds% %stp_timer_boss_fight_active%")
                .matches("1 (89|90) true"));
        assertTrue(PlaceholderAPI.setPlaceholders(null, "%stp_timer_x_total_seconds% %stp_timer_x_minutes%").matches("(7199 59|7200 0)"));
        // An unknown timer gives an empty text, false, and zeros rather than leaving the
        // placeholders unresolved.
        assertEquals("[] false 0 00", PlaceholderAPI.setPlaceholders(steve, "[%stp_timer_nope_text%] %stp_timer_nope_active% %stp_timer_nope_hours% %stp_timer_nope%"));
        assertEquals("[] false 0", PlaceholderAPI.setPlaceholders(null, "[%stp_timer_nope_text%] %stp_timer_nope_finished% %stp_timer_nope_progress%"));

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 1);
        // Damage 61 on a diamond sword leaves 1561 - 61 = 1500. Slot 40 is the off hand, while
        // slots 41 and -1 are left unresolved.
        sword.meta.damage = 61;
        steve.inventory.setItem(40, sword);
        assertEquals("Diamond Sword 1500/1561 %stp_player_item_slot_41% %stp_player_item_slot_-1%",
                PlaceholderAPI.setPlaceholders(steve, "%stp_player_item_slot_40% %stp_player_item_offhand_durability% %stp_player_item_slot_41% %stp_player_item_slot_-1%"));
    }

    @Test
    void resolvedValueWithSemicolonKeepsTheFields() {
        Player steve = join("Steve");
        console("stp timer Steve t CENTER TOP 1 0 disablebackground" + OPTIONS + "none \"a;b\" \"00:01:00\"");
        console("stp display Steve hud CENTER TOP 1 0 disablebackground" + OPTIONS + "Text %stp_timer_t_text%");
        // The ';' in the resolved timer text arrives as '~', so the fields after it don't shift.
        assertEquals("display;hud;CENTER;TOP;1;0;false;BLACK;0;SQUARE;1.0;10;1;none;none;Text \"a~b\"", last(steve));
    }

    @Test
    void clientTextureRegistryCapAndDroppedEntries() {
        Player steve = join("Steve");
        // Entries with a space, blank entries and entries with ';' are dropped.
        steve.sendFromClient("screentext:main", "textures;ok.png|bad path| |x;y|also.png");
        assertEquals(Set.of("ok.png", "also.png"), ClientTextureRegistry.get(steve.getUniqueId()));
        steve.sendFromClient("screentext:main", "textures_clear");
        StringJoiner many = new StringJoiner("|");
        for (int i = 0; i < 5001; i++) many.add("p" + i + ".png");
        steve.sendFromClient("screentext:main", "textures;" + many);
        // Only 5000 entries are kept, and the 5001st, p5000.png, is dropped.
        assertEquals(5000, ClientTextureRegistry.get(steve.getUniqueId()).size());
        assertFalse(ClientTextureRegistry.get(steve.getUniqueId()).contains("p5000.png"));
    }

    @Test
    void errorPaths() {
        join("Steve");
        assertEquals("§cUnknown subcommand: spin", console("stp spin Steve a"));
        assertEquals("§cPlayer not found: Alex", console("stp display Alex a"));
        assertTrue(console("stp display Steve a CENTER TOP 1 0 disablebackground 10").startsWith(
                "§cInvalid arguments: display requires: <id> <posX> <posY> <scale> <rotation> disablebackground <fadeIn>"));
        assertEquals("§cInvalid arguments: background texture path can't contain ';'",
                console("stp display Steve a CENTER TOP 1 0 backgroundtexture a;b 1 1" + OPTIONS + "Hi"));
        assertEquals("§cInvalid time: expected HH:MM:SS, got '1:99'", console("stp timerconfig time x 1:99 say hi"));
        // Called directly so that empty arguments reach the executor unchanged; nothing is written
        // and no section is created.
        Bukkit.getPluginManager().getCommand("stp").execute(Bukkit.getConsoleSender(), "stp", new String[]{"timerconfig", "onfinish", "x", "", ""});
        assertEquals("§cCommand cannot be empty.", consoleMessage(0));
        assertTrue(plugin.getTimerConfig().getStringList("timer-actions.x.onfinish").isEmpty());
        assertNull(plugin.getTimerConfig().getConfigurationSection("timer-actions.x"));
    }
}

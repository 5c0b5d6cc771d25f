package org.evsario.screentextplugin;

import java.io.File;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with the PlaceholderAPI stand-in and ScreenTextPlugin, enabled from
 * plugin.yml as the server does it, in a fresh plugins folder for each test.
 */
abstract class StandInServer {
    @TempDir
    File pluginsFolder;
    JavaPlugin papi;
    ScreenTextPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        Bukkit.reset();
        papi = Bukkit.getPluginManager().loadPlugin(new PlaceholderAPIPlugin(), PlaceholderAPIPlugin.DESCRIPTION,
                new File(pluginsFolder, "PlaceholderAPI"));
        Bukkit.getPluginManager().enablePlugin(papi);
        plugin = (ScreenTextPlugin) Bukkit.getPluginManager().loadFromPluginYml(pluginsFolder);
        Bukkit.getPluginManager().enablePlugin(plugin);
    }

    @AfterEach
    void stopServer() {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) Bukkit.quit(player.getName());
        plugin.setEnabled(false);
        papi.setEnabled(false);
        ServerTimerManager.removeGlobalTimer("all");
    }

    /** Stops the server and starts a new one on the same plugins folder. */
    void restart() throws Exception {
        stopServer();
        startServer();
    }

    /** Runs a console command line and returns the last message the console got. */
    static String console(String commandLine) {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandLine);
        return consoleMessage(0);
    }

    /** A message the console got, counted from the last one. */
    static String consoleMessage(int fromEnd) {
        List<String> messages = Bukkit.getConsoleSender().messages;
        return messages.get(messages.size() - 1 - fromEnd);
    }

    /** Joins a player and runs the ticks after which the plug-in has sent the stored displays. */
    static Player join(String name) {
        Player player = Bukkit.join(name);
        ticks(20);
        return player;
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) Bukkit.tick();
    }

    static String last(Player player) {
        return player.received.get(player.received.size() - 1);
    }
}

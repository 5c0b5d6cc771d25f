/*
 * Stand-in for the Bukkit server API (org.bukkit.Bukkit): the one server of this process with its
 * players, worlds, plug-ins, scheduler, channels and commands. tick() runs one server tick;
 * join, quit and tabComplete do what a player's client and the console do on a real server.
 */
package org.bukkit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /** Where messages to senders and plugin messages to clients are printed; the console sets it. */
    public static Consumer<String> out = line -> { };

    private static final List<Player> players = new CopyOnWriteArrayList<>();
    private static final List<World> worlds = new ArrayList<>();
    private static final Deque<Long> tickNanos = new ArrayDeque<>();
    private static final Deque<Long> tickDurations = new ArrayDeque<>();
    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;
    private static Messenger messenger;
    private static ConsoleCommandSender console;

    static {
        reset();
    }

    private Bukkit() {
    }

    /** A fresh server: one world, no players, plug-ins, tasks or channels. */
    public static void reset() {
        players.clear();
        worlds.clear();
        worlds.add(new World("world"));
        tickNanos.clear();
        tickDurations.clear();
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
        messenger = new Messenger();
        console = new ConsoleCommandSender();
    }

    public static void tick() {
        long start = System.nanoTime();
        tickNanos.addLast(start);
        if (tickNanos.size() > 100) tickNanos.removeFirst();
        for (World world : worlds) world.setFullTime(world.getFullTime() + 1);
        scheduler.tick();
        tickDurations.addLast(System.nanoTime() - start);
        if (tickDurations.size() > 100) tickDurations.removeFirst();
    }

    /** Paper's measured ticks per second over the last 100 ticks, for 1, 5 and 15 minutes alike. */
    public static double[] getTPS() {
        double tps = tickNanos.size() < 2 ? 20.0
                : (tickNanos.size() - 1) * 1e9 / Math.max(1L, tickNanos.getLast() - tickNanos.getFirst());
        return new double[]{tps, tps, tps};
    }

    /** Paper's average time a tick takes, in milliseconds, measured over the last 100 ticks. */
    public static double getAverageTickTime() {
        return tickDurations.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6;
    }

    public static Player join(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        player = new Player(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()),
                new Location(worlds.get(0), 0.5, 64, 0.5));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public static void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
    }

    public static Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public static Player getPlayer(UUID uuid) {
        for (Player player : players) if (player.getUniqueId().equals(uuid)) return player;
        return null;
    }

    public static Player getPlayerExact(String name) {
        for (Player player : players) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public static int getMaxPlayers() {
        return 20;
    }

    public static List<World> getWorlds() {
        return worlds;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static Messenger getMessenger() {
        return messenger;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the client offers when tab is pressed; a trailing space asks for the next word. */
    public static List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}

/*
 * Stand-in server console: loads the PlaceholderAPI stand-in (unless --no-papi), then
 * ScreenTextPlugin from plugin.yml with its folder under ./plugins, ticks 20 times a second and
 * runs each line of standard input on the tick thread:
 *   join <name> | quit <name> | [/]<command line> | as <name> <command line>
 *   tab <command line> | client <name> <text> | papi <name|-> <text> | stop
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Bukkit.out = System.out::println;
        File pluginsFolder = new File("plugins");
        PluginManager plugins = Bukkit.getPluginManager();
        JavaPlugin papi = null;
        if (!Arrays.asList(args).contains("--no-papi")) {
            papi = plugins.loadPlugin(new PlaceholderAPIPlugin(), PlaceholderAPIPlugin.DESCRIPTION,
                    new File(pluginsFolder, "PlaceholderAPI"));
            plugins.enablePlugin(papi);
        }
        JavaPlugin plugin = plugins.loadFromPluginYml(pluginsFolder);
        plugins.enablePlugin(plugin);
        System.out.println("Stand-in server running " + plugin.getName() + " (data in "
                + plugin.getDataFolder().getPath() + "). Type stop to end.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    plugins.disablePlugin(plugin);
                    if (papi != null) plugins.disablePlugin(papi);
                    return;
                }
                try {
                    run(line.stripLeading());
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            Bukkit.tick();
            nextTick += 50_000_000L;
            long sleepNanos = nextTick - System.nanoTime();
            if (sleepNanos > 0) Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
        }
    }

    private static void run(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> Bukkit.join(rest);
            case "quit" -> Bukkit.quit(rest);
            case "tab" -> System.out.println(String.join(" ", Bukkit.tabComplete(Bukkit.getConsoleSender(), command(rest))));
            case "as", "client", "papi" -> {
                String[] parts = rest.split(" ", 2);
                String text = parts.length > 1 ? parts[1] : "";
                Player player = Bukkit.getPlayerExact(parts[0]);
                if (words[0].equals("papi")) {
                    System.out.println(PlaceholderAPI.setPlaceholders(player, text));
                } else if (player == null) {
                    System.out.println("No player online named " + parts[0]);
                } else if (words[0].equals("as")) {
                    Bukkit.dispatchCommand(player, command(text));
                } else {
                    for (String channel : Bukkit.getMessenger().getIncomingChannels()) player.sendFromClient(channel, text);
                }
            }
            default -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command(line));
        }
    }

    private static String command(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}

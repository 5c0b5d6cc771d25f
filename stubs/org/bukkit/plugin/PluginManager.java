/*
 * Stand-in for the Bukkit API's PluginManager: loads plug-ins (from plugin.yml on the class path),
 * enables and disables them, registers their commands and delivers events to @EventHandler methods.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    /** Loads the plug-in whose plugin.yml is on the class path, with its folder under pluginsFolder. */
    public JavaPlugin loadFromPluginYml(File pluginsFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        return loadPlugin(plugin, description, new File(pluginsFolder, description.getName()));
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(JavaPlugin plugin, PluginDescriptionFile description, File dataFolder) {
        plugin.init(description, dataFolder);
        plugins.put(description.getName(), plugin);
        description.getCommands().forEach((name, properties) -> {
            List<String> aliases = (List<String>) properties.getOrDefault("aliases", List.of());
            PluginCommand command = new PluginCommand(name, plugin);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        });
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /**
     * Only the enabled flag changes here, while Bukkit also drops the plug-in's listeners, tasks
     * and channels.
     */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public PluginCommand getCommand(String nameOrAlias) {
        return commands.get(nameOrAlias.toLowerCase(Locale.ROOT));
    }

    /**
     * The plugin argument is ignored here, while Bukkit rejects a listener from a plug-in that is
     * not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    public void callEvent(Event event) {
        for (Listener listener : new ArrayList<>(listeners)) {
            // Only public methods are found, so private handlers that Bukkit would call are
            // skipped, and handlers run in no priority order.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A handler's exception stops delivery here, while Bukkit logs it and goes
                        // on to the other handlers.
                        throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName(), e);
                    }
                }
            }
        }
    }
}

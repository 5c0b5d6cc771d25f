/* Stand-in for the PlaceholderAPI plug-in itself: loaded under the name PlaceholderAPI. */
package me.clip.placeholderapi;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    public static final PluginDescriptionFile DESCRIPTION =
            new PluginDescriptionFile("PlaceholderAPI", "stand-in", PlaceholderAPIPlugin.class.getName());

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}

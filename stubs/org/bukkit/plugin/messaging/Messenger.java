/* Stand-in for the Bukkit API's Messenger: the plugin channels registered per plug-in. */
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final List<Registration> outgoing = new ArrayList<>();
    private final List<Registration> incoming = new ArrayList<>();

    /**
     * Channel names are not checked here, while Bukkit throws IllegalArgumentException for a name
     * outside the namespace:name form.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Registration(plugin, channel, null));
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(r -> r.plugin() == plugin);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.plugin() == plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Registration(plugin, channel, null));
    }

    public Set<String> getIncomingChannels() {
        Set<String> channels = new LinkedHashSet<>();
        for (Registration r : incoming) channels.add(r.channel());
        return channels;
    }

    /** A message from a player's client reaches every listener of its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        // A listener's exception stops delivery here, while Bukkit logs it and goes on to the
        // other listeners.
        for (Registration r : new ArrayList<>(incoming)) {
            if (r.channel().equals(channel)) r.listener().onPluginMessageReceived(channel, source, message);
        }
    }
}

/*
 * Stand-in for the Bukkit API's Player and the player's client: plain state with defaults that
 * tests can set, the chat messages it was sent and the plugin messages its client received.
 */
package org.bukkit.entity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** The payloads that this player's client received, decoded from their frames. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public Location location;
    public Location bedSpawnLocation;
    public Vector velocity = new Vector(0, 0, 0);
    public GameMode gameMode = GameMode.SURVIVAL;
    public double health = 20.0;
    public double absorption;
    public int foodLevel = 20;
    public float saturation = 5f;
    public float exp;
    public int level;
    public int totalExperience;
    public float walkSpeed = 0.2f;
    public float flySpeed = 0.1f;
    public int ping;
    public int remainingAir = 300;
    public int maximumAir = 300;
    public int fireTicks = -20;
    public int freezeTicks;
    public boolean flying, sneaking, sprinting, swimming, blocking, gliding, sleeping, op, inWater;
    public boolean onGround = true;
    public final PlayerInventory inventory = new PlayerInventory();
    public final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    public final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    public final Map<Statistic, Map<Material, Integer>> materialStatistics = new EnumMap<>(Statistic.class);
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public Player(String name, UUID uuid, Location location) {
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return Bukkit.getPlayer(uuid) == this; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.out.accept("[" + name + "] " + message);
    }

    /** The client reads the frame: a VarInt byte length, then UTF-8. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Delivers on any channel the plug-in registered as outgoing, whereas a real server drops
        // the message unless the client has registered that channel too.
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered channel " + channel);
        }
        int length = 0;
        int pos = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = message[pos++];
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        String payload = new String(message, pos, length, StandardCharsets.UTF_8);
        received.add(payload);
        Bukkit.out.accept("[" + name + " <- " + channel + "] " + payload);
    }

    /** The client sends text on a channel, framed as the plug-in frames its own messages. */
    public void sendFromClient(String channel, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int value = bytes.length;
        while ((value & ~0x7F) != 0) {
            frame.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        frame.write(value);
        frame.writeBytes(bytes);
        Bukkit.getMessenger().dispatchIncomingMessage(this, channel, frame.toByteArray());
    }

    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public Location getBedSpawnLocation() { return bedSpawnLocation; }
    public Vector getVelocity() { return velocity; }
    public GameMode getGameMode() { return gameMode; }
    public double getHealth() { return health; }
    public double getAbsorptionAmount() { return absorption; }
    public int getFoodLevel() { return foodLevel; }
    public float getSaturation() { return saturation; }
    public float getExp() { return exp; }
    public int getLevel() { return level; }
    public int getTotalExperience() { return totalExperience; }
    public float getWalkSpeed() { return walkSpeed; }
    public float getFlySpeed() { return flySpeed; }
    public int getPing() { return ping; }
    public int getRemainingAir() { return remainingAir; }
    public int getMaximumAir() { return maximumAir; }
    public int getFireTicks() { return fireTicks; }
    public int getFreezeTicks() { return freezeTicks; }
    public boolean isFlying() { return flying; }
    public boolean isSneaking() { return sneaking; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSwimming() { return swimming; }
    public boolean isBlocking() { return blocking; }
    public boolean isGliding() { return gliding; }
    public boolean isSleeping() { return sleeping; }
    public boolean isDead() { return health <= 0; }
    public boolean isOp() { return op; }
    public boolean isInWater() { return inWater; }
    public boolean isOnGround() { return onGround; }
    public PlayerInventory getInventory() { return inventory; }
    /**
     * Returns a live view of the map, whereas Bukkit builds a new collection; effects here also
     * never run out, because nothing counts their durations down.
     */
    public Collection<PotionEffect> getActivePotionEffects() { return effects.values(); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    /** Like the server, refuses a statistic that needs an item or block argument. */
    public int getStatistic(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED) throw new IllegalArgumentException("Must supply an additional parameter for " + statistic);
        return statistics.getOrDefault(statistic, 0);
    }

    /** Like the server, refuses an untyped statistic, and a material that is no item or no block as the statistic needs. */
    public int getStatistic(Statistic statistic, Material material) {
        boolean fits = statistic.getType() == Statistic.Type.ITEM ? material.isItem()
                : statistic.getType() == Statistic.Type.BLOCK && material.isBlock();
        if (!fits) throw new IllegalArgumentException(material + " does not fit " + statistic);
        return materialStatistics.getOrDefault(statistic, Map.of()).getOrDefault(material, 0);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute is present at its default value with no modifiers, whereas a real player
        // gives null for an attribute it lacks and has values changed by armour and effects.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a.getDefaultValue()));
    }
}

/*
 * Answers PlaceholderAPI requests under the "stp" prefix by turning a parameter string into text
 * about the requesting player, the server, timers or displays. onPlaceholderRequest picks a
 * handler from the parameter's leading prefix, strips that prefix, and each handler matches the
 * remainder against fixed keys or parses an id plus a trailing suffix. Requests without a player
 * take a narrower route: only global timers, server values, game-mode counts and clock values
 * resolve there. Timer and display data come from the static ServerTimerManager and
 * ServerDisplayManager calls, so this class holds no state of its own beyond the plugin reference.
 * Unknown keys return null, which PlaceholderAPI treats as unhandled.
 */
package org.evsario.screentextplugin;

import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * PlaceholderAPI expansion for the stp prefix.
 *
 * Time placeholders:
 *   stp:time, stp:date, stp:datetime
 *
 * ── Per-player timers ───────────────────
 *   stp:timer_<id>_hours        stp:timer_<id>_minutes      stp:timer_<id>_seconds
 *   stp:timer_<id>_total_seconds stp:timer_<id>_finished    stp:timer_<id>_active
 *   stp:timer_<id>_stopped      stp:timer_<id>_text         stp:timer_<id>_progress
 *   stp:timer_<id>              (formatted time)
 *   stp:timer_count
 *
 * ── Global (server-wide) timers ───────────────────
 *   Without a player, stp:timer_<id>_* resolves against global timers
 *   with the same suffixes as above; stp:timer_count is the number of global timers.
 *
 * ── Server state ──────────────────────────────────
 *   stp:server_online           stp:server_max
 *   stp:server_tps              stp:server_mspt
 *   stp:server_weather          stp:server_world_time
 *   stp:server_day              stp:server_uptime
 *
 * ── Display manager ───────────────────────────────
 *   stp:display_count           stp:display_list
 *   stp:display_<id>_active
 *
 * ── Player — position & movement ───────────────────
 *   stp:player_x  / _y / _z          integer block coords
 *   stp:player_x_exact / _y_exact / _z_exact   2-decimal exact coords
 *   stp:player_world            current world name
 *   stp:player_biome            current biome key (e.g. plains)
 *   stp:player_direction        cardinal N/S/E/W/NE/SE/SW/NW
 *   stp:player_yaw              raw yaw degrees (1 dp)
 *   stp:player_pitch            raw pitch degrees (1 dp)
 *   stp:player_speed            horizontal movement speed blocks/s (2 dp)
 *   stp:player_speed_vertical   vertical (Y-axis) speed blocks/s (2 dp)
 *   stp:player_walk_speed       ground speed multiplier (2 dp)
 *   stp:player_fly_speed        flight speed multiplier (2 dp)
 *   stp:player_is_flying        boolean
 *   stp:player_is_sneaking      boolean
 *   stp:player_is_sprinting     boolean
 *   stp:player_is_swimming      boolean
 *   stp:player_is_blocking      shield / sword block
 *   stp:player_is_gliding       elytra flight
 *   stp:player_is_sleeping      in bed
 *   stp:player_is_dead          boolean
 *   stp:player_is_op            boolean
 *   stp:player_is_on_fire       boolean
 *   stp:player_is_in_water      boolean
 *   stp:player_is_on_ground     boolean
 *
 * ── Player — status ───────────────────────────────
 *   stp:player_health           current HP (1 dp)
 *   stp:player_maxhealth        max HP (1 dp)
 *   stp:player_health_percent   HP as integer percentage of max
 *   stp:player_food             food level 0-20
 *   stp:player_saturation       saturation 0-20 (1 dp)
 *   stp:player_absorption       absorption amount (1 dp)
 *   stp:player_level            XP level
 *   stp:player_xp_progress      XP bar progress 0-100 (integer %)
 *   stp:player_total_xp         total accumulated XP points
 *   stp:player_air              breath remaining in seconds (0 = drowning)
 *   stp:player_max_air          maximum breath in seconds
 *   stp:player_fire_ticks       burning duration in seconds (0 = not on fire)
 *   stp:player_freeze_ticks     frozen duration in ticks (0 = not frozen)
 *
 * ── Player — combat & attributes ─────────────────────
 *   stp:player_armor            armor points (integer)
 *   stp:player_armor_toughness  armor toughness (1 dp)
 *   stp:player_attack_damage    attack damage attribute (1 dp)
 *   stp:player_attack_speed     attack speed attribute – hits/sec (1 dp)
 *
 * ── Player — stats & meta ─────────────────────────
 *   stp:player_gamemode         SURVIVAL / CREATIVE / ADVENTURE / SPECTATOR
 *   stp:player_ping             ping in ms
 *   stp:player_bed_exists       boolean
 *   stp:player_bed_x / _y / _z  bed spawn block coords ("N/A" if none)
 *   stp:player_online_survival  stp:player_online_creative
 *   stp:player_online_adventure stp:player_online_spectator
 *   stp:player_stat_kills       player (PvP) kills
 *   stp:player_stat_mob_kills   mob kills
 *   stp:player_stat_deaths      deaths
 *   stp:player_stat_damage_dealt  total damage dealt
 *   stp:player_stat_damage_taken  total damage taken
 *   stp:player_stat_playtime        formatted "Xh Ym" played time
 *   stp:player_stat_playtime_hours   raw hours played (ticks / 72000)
 *   stp:player_stat_playtime_minutes raw minutes played (ticks / 1200)
 *   stp:player_stat_distance_walked  distance walked in blocks (1 dp)
 *   stp:player_stat_distance_sprinted distance sprinted (1 dp)
 *   stp:player_stat_distance_flown  distance flown/gliding (1 dp)
 *   stp:player_stat_distance_swum   distance swum (1 dp)
 *   stp:player_stat_jumps           total jumps
 *   stp:player_stat_items_crafted  items crafted
 *   stp:player_stat_blocks_mined   blocks mined
 *
 * ── Player — items by hand / slot ───────────────────
 *   stp:player_item_mainhand / _id / _amount / _durability
 *   stp:player_item_offhand  / _id / _amount / _durability
 *   stp:player_item_helmet   / _id
 *   stp:player_item_chestplate / _id
 *   stp:player_item_leggings   / _id
 *   stp:player_item_boots      / _id
 *   stp:player_item_slot_<n>   hotbar (0-8), main inventory (9-35), armor (36-39), offhand (40);
 *                              _id / _amount / _durability
 *   stp:player_item_slot_<n>_durability  remaining durability "X/Y" (or "N/A")
 *
 * ── Player — active potion effects ─────────────────
 *   stp:player_effect_list                   comma-sep. active effect keys
 *   stp:player_effect_count                  number of active effects
 *   stp:player_effect_<name>               effect key if active, else empty
 *   stp:player_effect_<name>_level         1-based level (0 = inactive)
 *   stp:player_effect_<name>_duration      remaining seconds (0 = expired/absent)
 *   stp:player_effect_<name>_active         true/false
 *   e.g. stp:player_effect_speed, stp:player_effect_night_vision
 *
 * ── Movement speed (also under player_* above) ───
 *   stp:player_walk_speed  stp:player_fly_speed
 */
public class ScreenTextExpansion extends PlaceholderExpansion {

    /**
     * Read only by getAuthor and getVersion, which take their values from the plugin's
     * description.
     */
    private final ScreenTextPlugin plugin;

    /**
     * Shared immutable formatters for the time, date and datetime keys. They are applied to
     * LocalDateTime.now(), so the output follows the JVM's default time zone.
     */
    private static final DateTimeFormatter TIME_FMT     = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE_FMT     = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public ScreenTextExpansion(ScreenTextPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The identifier is the prefix users type, so "%stp_player_x%" reaches this expansion with
     * params "player_x".
     */
    @Override public String getIdentifier() { return "stp"; }
    @Override public String getAuthor()     { return plugin.getDescription().getAuthors().toString(); }
    @Override public String getVersion()    { return plugin.getDescription().getVersion(); }
    /**
     * Returning true asks PlaceholderAPI to keep this expansion registered when PlaceholderAPI
     * itself reloads.
     */
    @Override public boolean persist()      { return true; }

    // --- Dispatch -----------------------------------------------------------------

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // A null player means there is no viewer context, so any player-scoped lookup would fail.
        // Such requests go to the offline handler, which never dereferences a player.
        if (player == null) return handleOfflinePlaceholder(params);

        // The substring offsets equal the lengths of the matched prefixes ("timer_" is 6
        // characters, "display_" 8, "player_" and "server_" 7), so each handler sees only the
        // remainder. For example, "timer_boss_minutes" becomes "boss_minutes".
        if (params.startsWith("timer_"))   return handleTimerPlaceholder(player, params.substring(6));
        if (params.startsWith("display_")) return handleDisplayPlaceholder(player, params.substring(8));
        if (params.startsWith("player_"))  return handlePlayerPlaceholder(player, params.substring(7));
        if (params.startsWith("server_"))  return handleServerPlaceholder(params.substring(7));

        // Time placeholders
        return switch (params) {
            // Reached only when no prefix matched. Each call reads the clock afresh, so two
            // placeholders in one line can show different seconds.
            case "time"     -> LocalDateTime.now().format(TIME_FMT);
            case "date"     -> LocalDateTime.now().format(DATE_FMT);
            case "datetime" -> LocalDateTime.now().format(DATETIME_FMT);
            default         -> null;
        };
    }

    // --- Timers -------------------------------------------------------------------

    private String handleTimerPlaceholder(Player player, String params) {
        // "count" is tested before suffix parsing, so a timer whose id is literally "count" can
        // only be reached through one of its suffixed forms.
        if ("count".equals(params))
            return String.valueOf(ServerTimerManager.getTimerCount(player.getUniqueId()));

        // A suffix left at null means the whole parameter is the timer id and the formatted time
        // is returned.
        String suffix = null;
        String id;

        // Splits off the last underscore-separated word as a candidate suffix. For
        // "boss_1_minutes", lastUnderscore is 6, "minutes" is a known suffix, and id becomes
        // "boss_1". The > 0 test means an underscore at index 0 is never treated as a separator.
        int lastUnderscore = params.lastIndexOf('_');
        if (lastUnderscore > 0) {
            String possibleSuffix = params.substring(lastUnderscore + 1);
            // total_seconds is excluded here because its last word, "seconds", is itself a
            // single-word suffix and would otherwise leave id "boss_total". For
            // "boss_total_seconds" the else branch finds the earlier underscore instead, giving id
            // "boss" and suffix "total_seconds".
            if (isTimerSuffix(possibleSuffix) && !params.endsWith("_total_seconds")) {
                id = params.substring(0, lastUnderscore);
                suffix = possibleSuffix;
            } else {
                // handle two-word suffixes like total_seconds
                int secondLast = params.lastIndexOf('_', lastUnderscore - 1);
                // When no second underscore exists, or the last two words are not "total_seconds",
                // the full string is the id. "my_timer" therefore resolves as the timer named
                // "my_timer" with no suffix.
                if (secondLast > 0) {
                    String possibleDoubleSuffix = params.substring(secondLast + 1);
                    if ("total_seconds".equals(possibleDoubleSuffix)) {
                        id = params.substring(0, secondLast);
                        suffix = possibleDoubleSuffix;
                    } else {
                        id = params;
                    }
                } else {
                    id = params;
                }
            }
        } else {
            id = params;
        }

        // The lookup is keyed by the player's UUID together with the parsed id. All suffix
        // handling below works on whatever TimerInfo this returns, or on null.
        ServerTimerManager.TimerInfo timer = ServerTimerManager.getTimerOrGlobal(player.getUniqueId(), id);

        // With no suffix and no timer, the fallback is the literal "00" rather than null, so the
        // placeholder still renders as a time-like value.
        if (suffix == null) {
            return timer != null ? timer.getFormattedTime() : "00";
        }

        // A missing timer gets type-appropriate defaults: an empty string for text, "false" for
        // the flags, and "0" for the numeric suffixes including progress.
        if (timer == null) {
            return switch (suffix) {
                case "text"                               -> "";
                case "active", "finished", "stopped"      -> "false";
                default                                   -> "0";
            };
        }

        // By this point timer is non-null, so every branch can call its getters directly.
        return switch (suffix) {
            case "hours"         -> String.valueOf(timer.getHours());
            case "minutes"       -> String.valueOf(timer.getMinutes());
            case "seconds"       -> String.valueOf(timer.getSeconds());
            case "total_seconds" -> String.valueOf(timer.getRemainingSeconds());
            case "finished"      -> String.valueOf(timer.isFinished());
            // A found timer always reports active as "true", whatever its finished or stopped
            // state.
            case "active"        -> "true";
            case "stopped"       -> String.valueOf(timer.isStopped());
            case "text"          -> timer.customText;
            // Progress is scaled to a percentage and truncated by the int cast, so 0.456 becomes
            // "45".
            case "progress"      -> String.valueOf((int)(timer.getProgress() * 100));
            default              -> null;
        };
    }

    /**
     * Only single-word suffixes are listed; "total_seconds" is recognised separately by the
     * two-word check in both timer parsers.
     */
    private boolean isTimerSuffix(String s) {
        return switch (s) {
            case "hours", "minutes", "seconds", "finished",
                 "active", "stopped", "text", "progress" -> true;
            default -> false;
        };
    }

    // --- Display ------------------------------------------------------------------

    private String handleDisplayPlaceholder(Player player, String params) {
        // Like the timer handler, "count" and "list" are matched exactly before the "_active"
        // form. The list joins ids with ", " and is empty when the player has none.
        if ("count".equals(params))
            return String.valueOf(ServerDisplayManager.getDisplayCount(player.getUniqueId()));
        if ("list".equals(params))
            return String.join(", ", ServerDisplayManager.getDisplayIds(player.getUniqueId()));
        // Stripping 7 characters removes "_active", so "hud_main_active" asks about display id
        // "hud_main". Any other form returns null.
        if (params.endsWith("_active")) {
            String id = params.substring(0, params.length() - 7);
            return String.valueOf(ServerDisplayManager.isDisplayActive(player.getUniqueId(), id));
        }
        return null;
    }

    // --- Player -------------------------------------------------------------------

    private String handlePlayerPlaceholder(Player player, String param) {
        // Delegate sub-prefixed families before the flat switch
        if (param.startsWith("item_"))   return handleItemPlaceholder(player, param.substring(5));
        // The sub-prefixes are tested before the flat switch so that keys like "stat_kills" reach
        // their own parsers. Each substring offset equals its prefix length ("item_" is 5
        // characters, "effect_" 7, "stat_" 5).
        if (param.startsWith("effect_")) return handleEffectPlaceholder(player, param.substring(7));
        if (param.startsWith("stat_"))   return handleStatPlaceholder(player, param.substring(5));

        // ── flat player_* values ────────────────────────────────────────────────
        return switch (param) {
            // position
            case "x"                -> String.valueOf(player.getLocation().getBlockX());
            // Block coordinates come from getBlockY, which floors, so a player standing at y =
            // -0.5 reports -1, not 0.
            case "y"                -> String.valueOf(player.getLocation().getBlockY());
            case "z"                -> String.valueOf(player.getLocation().getBlockZ());
            case "x_exact"          -> "%.2f".formatted(player.getLocation().getX());
            case "y_exact"          -> "%.2f".formatted(player.getLocation().getY());
            case "z_exact"          -> "%.2f".formatted(player.getLocation().getZ());
            case "world"            -> player.getWorld().getName();
            // The biome is cast to Keyed to read its namespaced key, and only the path part is
            // returned. For example, a biome keyed "minecraft:plains" yields "plains".
            case "biome"            -> ((Keyed) player.getLocation().getBlock().getBiome()).getKey().getKey();
            // The raw yaw goes to getCardinalDirection, which normalises it into 0–360 before
            // choosing among eight 45-degree sectors.
            case "direction"        -> getCardinalDirection(player.getLocation().getYaw());
            case "yaw"              -> "%.1f".formatted(player.getLocation().getYaw());
            case "pitch"            -> "%.1f".formatted(player.getLocation().getPitch());

            // health & food
            case "health"           -> "%.1f".formatted(player.getHealth());
            // Max health is read through the registry-based attribute lookup. It falls back to
            // 20.0 when the attribute cannot be resolved for this player.
            case "maxhealth"        -> "%.1f".formatted(attributeValue(player, "max_health", 20.0));
            // Guards against a zero or negative maximum before dividing. The result is truncated,
            // so 15 HP of 20 gives 75, and 19.9 of 20 gives 99.
            case "health_percent"   -> {
                double max = attributeValue(player, "max_health", 20.0);
                yield String.valueOf(max > 0 ? (int)(player.getHealth() / max * 100) : 0);
            }
            case "food"             -> String.valueOf(player.getFoodLevel());
            case "saturation"       -> "%.1f".formatted(player.getSaturation());
            case "absorption"       -> "%.1f".formatted(player.getAbsorptionAmount());

            // experience
            case "level"            -> String.valueOf(player.getLevel());
            // getExp is the bar fill as a fraction between 0 and 1; multiplying by 100 and
            // truncating gives a whole percentage, so 0.999 shows 99.
            case "xp_progress"      -> String.valueOf((int)(player.getExp() * 100));
            case "total_xp"         -> String.valueOf(player.getTotalExperience());

            // armor & combat attributes
            case "armor"            -> String.valueOf((int) attributeValue(player, "armor", 0.0));
            // Each attribute has its own fallback, used when the key is not registered or the
            // player has no instance of it: 0 for the armor values, 1.0 for attack damage and 4.0
            // for attack speed.
            case "armor_toughness"  -> "%.1f".formatted(attributeValue(player, "armor_toughness", 0.0));
            case "attack_damage"    -> "%.1f".formatted(attributeValue(player, "attack_damage", 1.0));
            case "attack_speed"     -> "%.1f".formatted(attributeValue(player, "attack_speed", 4.0));

            // movement speed
            case "speed"            -> {
                // Velocity is measured per tick, so multiplying by 20 ticks per second converts it
                // to blocks per second. A horizontal velocity of (0.1, 0) gives 2.00.
                Vector vel = player.getVelocity();
                // Only X and Z enter the magnitude, so jumping or falling does not change this
                // value; vertical motion is reported separately by speed_vertical.
                double horizontalSpeed = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ()) * 20;
                yield "%.2f".formatted(horizontalSpeed);
            }
            // This is signed, so it is negative while falling, unlike the horizontal speed, which
            // is a magnitude.
            case "speed_vertical"   -> "%.2f".formatted(player.getVelocity().getY() * 20);
            case "walk_speed"       -> "%.2f".formatted(player.getWalkSpeed());
            case "fly_speed"        -> "%.2f".formatted(player.getFlySpeed());

            // states & flags
            case "is_flying"        -> String.valueOf(player.isFlying());
            case "is_sneaking"      -> String.valueOf(player.isSneaking());
            case "is_sprinting"     -> String.valueOf(player.isSprinting());
            case "is_swimming"      -> String.valueOf(player.isSwimming());
            case "is_blocking"      -> String.valueOf(player.isBlocking());
            case "is_gliding"       -> String.valueOf(player.isGliding());
            case "is_sleeping"      -> String.valueOf(player.isSleeping());
            case "is_dead"          -> String.valueOf(player.isDead());
            case "is_op"            -> String.valueOf(player.isOp());
            // Derived from fire ticks rather than a dedicated flag: any positive remaining burn
            // time counts as on fire.
            case "is_on_fire"       -> String.valueOf(player.getFireTicks() > 0);
            case "is_in_water"      -> String.valueOf(player.isInWater());
            case "is_on_ground"     -> String.valueOf(player.isOnGround());

            // meta
            case "ping"             -> String.valueOf(player.getPing());
            case "gamemode"         -> player.getGameMode().name();
            // Air is stored in ticks, so dividing by 20 gives whole seconds; 300 ticks shows 15.
            // Math.max clamps negative air, which occurs while drowning, to 0.
            case "air"              -> String.valueOf(Math.max(0, player.getRemainingAir() / 20));
            case "max_air"          -> String.valueOf(player.getMaximumAir() / 20);
            case "fire_ticks"       -> String.valueOf(Math.max(0, player.getFireTicks() / 20));
            // Unlike air and fire, freeze time is returned in raw ticks without conversion.
            case "freeze_ticks"     -> String.valueOf(player.getFreezeTicks());

            // bed spawn location
            case "bed_exists"       -> String.valueOf(player.getBedSpawnLocation() != null);
            // Each bed coordinate re-reads the spawn location and returns the literal "N/A" when
            // none is set, so callers must expect non-numeric text.
            case "bed_x"            -> {
                Location bed = player.getBedSpawnLocation();
                yield bed != null ? String.valueOf(bed.getBlockX()) : "N/A";
            }
            case "bed_y"            -> {
                Location bed = player.getBedSpawnLocation();
                yield bed != null ? String.valueOf(bed.getBlockY()) : "N/A";
            }
            case "bed_z"            -> {
                Location bed = player.getBedSpawnLocation();
                yield bed != null ? String.valueOf(bed.getBlockZ()) : "N/A";
            }

            // online gamemodes
            case "online_survival"  -> String.valueOf(countPlayersInGameMode(GameMode.SURVIVAL));
            // These counts scan all online players on each request and do not depend on the
            // requesting player; the offline handler reuses the same helper.
            case "online_creative"  -> String.valueOf(countPlayersInGameMode(GameMode.CREATIVE));
            case "online_adventure" -> String.valueOf(countPlayersInGameMode(GameMode.ADVENTURE));
            case "online_spectator" -> String.valueOf(countPlayersInGameMode(GameMode.SPECTATOR));

            default -> null;
        };
    }

    // --- Player items -------------------------------------------------------------

    private String handleItemPlaceholder(Player player, String param) {
        // Every item lookup below reads from this one inventory. Empty slots may come back null or
        // as AIR, and each formatter handles both cases the same way.
        PlayerInventory inv = player.getInventory();

        // mainhand
        if ("mainhand".equals(param))             return formatItemName(inv.getItemInMainHand());
        // Mainhand and offhand support name, id, amount and durability, while the four armour
        // slots only support name and id; other armour suffixes fall through to the slot parser
        // and then return null.
        if ("mainhand_id".equals(param))          return formatItemId(inv.getItemInMainHand());
        if ("mainhand_amount".equals(param))      return String.valueOf(getItemAmount(inv.getItemInMainHand()));
        if ("mainhand_durability".equals(param))  return formatDurability(inv.getItemInMainHand());

        // offhand
        if ("offhand".equals(param))              return formatItemName(inv.getItemInOffHand());
        if ("offhand_id".equals(param))           return formatItemId(inv.getItemInOffHand());
        if ("offhand_amount".equals(param))       return String.valueOf(getItemAmount(inv.getItemInOffHand()));
        if ("offhand_durability".equals(param))   return formatDurability(inv.getItemInOffHand());

        // armour slots
        if ("helmet".equals(param))               return formatItemName(inv.getHelmet());
        if ("helmet_id".equals(param))            return formatItemId(inv.getHelmet());
        if ("chestplate".equals(param))           return formatItemName(inv.getChestplate());
        if ("chestplate_id".equals(param))        return formatItemId(inv.getChestplate());
        if ("leggings".equals(param))             return formatItemName(inv.getLeggings());
        if ("leggings_id".equals(param))          return formatItemId(inv.getLeggings());
        if ("boots".equals(param))                return formatItemName(inv.getBoots());
        if ("boots_id".equals(param))             return formatItemId(inv.getBoots());

        // ── item_slot_<n> — any inventory slot (0-35 main, 36-39 armour, 40 offhand) ──
        // Format: item_slot_<n>[_suffix]  where suffix ∈ {id, amount, durability}
        // Examples: item_slot_0, item_slot_8_amount, item_slot_36_id, item_slot_40_durability
        if (param.startsWith("slot_")) {
            // After stripping "slot_", an optional trailing suffix is removed so that only the
            // slot number remains. For example, "8_amount" becomes slot 8 with suffix "amount".
            String rest = param.substring(5); // strip "slot_"
            String slotSuffix = null;

            // The subtracted lengths match the suffixes: "_id" is 3 characters, "_amount" 7,
            // "_durability" 11.
            if (rest.endsWith("_id"))           { slotSuffix = "id";         rest = rest.substring(0, rest.length() - 3); }
            else if (rest.endsWith("_amount"))  { slotSuffix = "amount";     rest = rest.substring(0, rest.length() - 7); }
            else if (rest.endsWith("_durability")) { slotSuffix = "durability"; rest = rest.substring(0, rest.length() - 11); }

            int slotNum;
            // Non-numeric slot text, such as "slot_x" or a leftover unknown suffix like
            // "slot_3_name", fails to parse and returns null instead of throwing.
            try { slotNum = Integer.parseInt(rest); } catch (NumberFormatException e) { return null; }
            // Indexes 0–40 cover the ranges listed above (hotbar, main inventory, armour,
            // offhand); anything outside returns null before the inventory is read.
            if (slotNum < 0 || slotNum > 40) return null;

            // The item may be null for an empty slot; every formatter below accepts null.
            ItemStack item = inv.getItem(slotNum);
            // With no suffix, the slot resolves to the item's display name.
            if (slotSuffix == null) return formatItemName(item);
            return switch (slotSuffix) {
                case "id"          -> formatItemId(item);
                case "amount"      -> String.valueOf(getItemAmount(item));
                case "durability"  -> formatDurability(item);
                default            -> null;
            };
        }

        return null;
    }

    /** Returns a human-readable item name (e.g. "Diamond Sword", "Air"). */
    private static String formatItemName(ItemStack item) {
        // A null or AIR stack is reported as "Air", so an empty hand never yields null.
        if (item == null || item.getType() == Material.AIR) return "Air";
        // Use the Material enum name as a simple display name
        String name = item.getType().name().toLowerCase().replace('_', ' ');
        // Title-case each word
        StringBuilder sb = new StringBuilder();
        // nextUpper starts true so the first character is capitalised, and it is set again after
        // each space so the following word's first letter is too. For example, DIAMOND_SWORD
        // becomes "diamond sword" and then "Diamond Sword".
        boolean nextUpper = true;
        for (char c : name.toCharArray()) {
            if (nextUpper) { sb.append(Character.toUpperCase(c)); nextUpper = false; }
            else            sb.append(c);
            // The check comes after appending, so the space itself is kept and only the character
            // after it is uppercased.
            if (c == ' ')  nextUpper = true;
        }
        return sb.toString();
    }

    private static String formatItemId(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "air";
        // Uses the material's namespaced key path, such as "diamond_sword", rather than the enum
        // name.
        String baseId = item.getType().getKey().getKey();
        // When custom model data is present it is appended after a colon, giving for example
        // "diamond_sword:1001". Plain items keep the bare key.
        if (item.hasItemMeta() && item.getItemMeta().hasCustomModelData())
            baseId = baseId + ":" + item.getItemMeta().getCustomModelData();
        return baseId;
    }

    private static int getItemAmount(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return 0;
        return item.getAmount();
    }

    private static String formatDurability(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "N/A";
        // Items whose meta is not Damageable report "N/A". The pattern variable gives access to
        // the damage value without a separate cast.
        if (!(item.getItemMeta() instanceof Damageable damageable)) return "N/A";
        // A material with no durability has a maximum of 0, so the check below returns "N/A"
        // instead of a meaningless "0/0".
        int maxDur = item.getType().getMaxDurability();
        if (maxDur <= 0) return "N/A";
        // Remaining durability is the maximum minus accumulated damage; a 250-durability tool with
        // 10 damage shows "240/250".
        int remaining = maxDur - damageable.getDamage();
        return remaining + "/" + maxDur;
    }

    // --- Player effects -----------------------------------------------------------

    private String handleEffectPlaceholder(Player player, String param) {
        // Lists the key path of each active effect, such as "speed, night_vision". The result is
        // empty when no effects are active.
        if ("list".equals(param)) {
            return player.getActivePotionEffects().stream()
                    .map(e -> effectKey(e.getType()))
                    .collect(Collectors.joining(", "));
        }
        if ("count".equals(param)) {
            return String.valueOf(player.getActivePotionEffects().size());
        }

        // param = <effect_name>[_suffix]  e.g. speed / speed_level / speed_duration / speed_active
        String suffix = null;
        String effectName;
        // Suffixes are stripped by length ("_active" is 7, "_level" 6, "_duration" 9). Without
        // one, the request asks for the effect's name, so "night_vision_level" gives effect
        // "night_vision" with suffix "level".
        if (param.endsWith("_active"))   { effectName = param.substring(0, param.length() - 7); suffix = "active"; }
        else if (param.endsWith("_level"))    { effectName = param.substring(0, param.length() - 6); suffix = "level"; }
        else if (param.endsWith("_duration")) { effectName = param.substring(0, param.length() - 9); suffix = "duration"; }
        else                              { effectName = param; suffix = "name"; }

        // An effect name that resolves to no known type returns null, so typos stay unhandled
        // rather than showing "false" or "0".
        PotionEffectType type = findEffectType(effectName);
        if (type == null) return null;
        // This is null when the type exists but the player does not currently have it, which
        // drives the inactive defaults below.
        PotionEffect effect = player.getPotionEffect(type);

        return switch (suffix) {
            // The bare form returns the effect key when active and an empty string otherwise, so
            // it can serve as a presence test in text.
            case "name"     -> effect != null ? effectKey(type) : "";
            case "active"   -> String.valueOf(effect != null);
            // Amplifier 0 means level I, so one is added; Speed II, with amplifier 1, shows 2.
            case "level"    -> effect != null ? String.valueOf(effect.getAmplifier() + 1) : "0";
            // Duration is in ticks and is divided by 20 to get seconds. Math.max clamps negative
            // durations to 0.
            case "duration" -> effect != null ? String.valueOf(Math.max(0, effect.getDuration() / 20)) : "0";
            default         -> null;
        };
    }

    private static PotionEffectType findEffectType(String name) {
        try {
            // The first attempt treats the name as a lowercased minecraft: key, such as
            // "night_vision". Catching LinkageError as well as Exception lets an unavailable
            // lookup method fall through to the next attempt instead of propagating.
            PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
            if (type != null) return type;
        } catch (Exception | LinkageError ignored) {}
        try {
            // The fallback looks up by uppercased name, such as "NIGHT_VISION". Returning null
            // after both attempts fail tells the caller the effect is unknown.
            return PotionEffectType.getByName(name.toUpperCase(Locale.ROOT));
        } catch (Exception | LinkageError ignored) {}
        return null;
    }

    private static String effectKey(PotionEffectType type) {
        // Only the key path is returned, without the namespace.
        return ((Keyed) type).getKey().getKey();
    }

    // --- Player statistics --------------------------------------------------------

    private String handleStatPlaceholder(Player player, String param) {
        // Any exception from reading statistics is turned into "0", so a statistic the server
        // rejects still renders a number.
        try {
            return switch (param) {
                case "kills"              -> String.valueOf(player.getStatistic(Statistic.PLAYER_KILLS));
                case "mob_kills"          -> String.valueOf(player.getStatistic(Statistic.MOB_KILLS));
                case "deaths"             -> String.valueOf(player.getStatistic(Statistic.DEATHS));
                case "damage_dealt"       -> String.valueOf(player.getStatistic(Statistic.DAMAGE_DEALT));
                case "damage_taken"       -> String.valueOf(player.getStatistic(Statistic.DAMAGE_TAKEN));
                case "playtime"           -> {
                    // Despite the enum name, the value is treated as ticks. For example, 90000
                    // ticks is 4500 seconds, which formats as "1h 15m".
                    int ticks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
                    int totalSeconds = ticks / 20;
                    int hours  = totalSeconds / 3600;
                    int minutes = (totalSeconds % 3600) / 60;
                    yield hours + "h " + minutes + "m";
                }
                // The divisors are ticks per hour (20 × 3600 = 72000) and ticks per minute (20 ×
                // 60 = 1200). Both use integer division and truncate.
                case "playtime_hours"     -> String.valueOf(player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 72000);
                case "playtime_minutes"   -> String.valueOf(player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 1200);
                // The distance statistics count centimetres, so dividing by 100.0 gives blocks;
                // 12345 cm shows "123.5".
                case "distance_walked"    -> "%.1f".formatted(player.getStatistic(Statistic.WALK_ONE_CM)   / 100.0);
                case "distance_sprinted"  -> "%.1f".formatted(player.getStatistic(Statistic.SPRINT_ONE_CM) / 100.0);
                case "distance_flown"     -> "%.1f".formatted(player.getStatistic(Statistic.AVIATE_ONE_CM) / 100.0);
                case "distance_swum"      -> "%.1f".formatted(player.getStatistic(Statistic.SWIM_ONE_CM)   / 100.0);
                case "jumps"              -> String.valueOf(player.getStatistic(Statistic.JUMP));
                // These two need a material, so they are summed over every current item or block.
                case "items_crafted"      -> String.valueOf(Arrays.stream(Material.values()).filter(m -> m.isItem() && !m.isLegacy())
                        .mapToInt(m -> player.getStatistic(Statistic.CRAFT_ITEM, m)).sum());
                // The sum makes one statistic call per matching non-legacy material, so its cost
                // grows with the number of materials.
                case "blocks_mined"       -> String.valueOf(Arrays.stream(Material.values()).filter(m -> m.isBlock() && !m.isLegacy())
                        .mapToInt(m -> player.getStatistic(Statistic.MINE_BLOCK, m)).sum());
                default -> null;
            };
        } catch (Exception e) {
            // This fallback also covers the per-material sums, so one failing material makes the
            // whole total "0".
            return "0";
        }
    }

    // --- Server -------------------------------------------------------------------

    private String handleServerPlaceholder(String param) {
        return switch (param) {
            case "online"        -> String.valueOf(Bukkit.getOnlinePlayers().size());
            case "max"           -> String.valueOf(Bukkit.getMaxPlayers());
            case "tps"           -> {
                try {
                    // getTPS is called through reflection so this code runs on APIs that lack the
                    // method. The first element of the returned array is used.
                    double[] tps = (double[]) Bukkit.class.getMethod("getTPS").invoke(null);
                    // Values above 20 are capped to 20.0. Any reflection failure yields "20.0"
                    // from the catch below.
                    yield "%.1f".formatted(Math.min(tps[0], 20.0));
                } catch (Exception e) { yield "20.0"; }
            }
            case "weather"       -> {
                // Weather, world time and day all read the first world in Bukkit's list and fall
                // back to fixed text when no world is loaded.
                World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                yield world == null ? "Unknown"
                        : world.isThundering() ? "Thunder"
                        : world.hasStorm()     ? "Rain"
                        : "Clear";
            }
            case "world_time"    -> {
                // Minecraft ticks: 0=06:00, 1000=07:00, 13000=night, wraps at 24000
                World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                if (world == null) yield "00:00";
                long time = world.getTime();
                // Tick 0 is treated as 06:00, so 6 is added to the whole thousands and the result
                // wraps at 24. For tick 13500, (13 + 6) % 24 = 19.
                int hours   = (int)((time / 1000 + 6) % 24);
                // The remainder within each 1000-tick hour scales to minutes: 500 ticks × 60 /
                // 1000 = 30, so tick 13500 shows "19:30".
                int minutes = (int)((time % 1000) * 60 / 1000);
                yield "%02d:%02d".formatted(hours, minutes);
            }
            case "day"           -> {
                World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                // Full time counts ticks across days, so dividing by 24000 gives completed days;
                // 50000 ticks is day 2.
                yield world != null ? String.valueOf(world.getFullTime() / 24000) : "0";
            }
            case "uptime"        -> {
                // Uptime is the JVM's running time. For example, 3725000 ms becomes 3725 seconds
                // and formats as "01:02:05".
                long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
                long totalSeconds = uptimeMs / 1000;
                long h = totalSeconds / 3600;
                long m = (totalSeconds % 3600) / 60;
                long s = totalSeconds % 60;
                yield "%02d:%02d:%02d".formatted(h, m, s);
            }
            case "mspt" -> {
                try {
                    // Paper's measured average tick time, called through reflection like "tps";
                    // falls back to "50.0" on any failure.
                    double mspt = (double) Bukkit.class.getMethod("getAverageTickTime").invoke(null);
                    // A value of 50.0 corresponds to a full 20 TPS tick budget, which the catch
                    // below returns as its fallback.
                    yield "%.1f".formatted(mspt);
                } catch (Exception e) { yield "50.0"; }
            }
            default -> null;
        };
    }

    // --- Offline / no-player -------------------------------------------------------

    private String handleOfflinePlaceholder(String params) {
        // Timers without a player resolve only against the global timer set, using the same suffix
        // grammar as per-player timers.
        if (params.startsWith("timer_"))   return handleGlobalTimerPlaceholder(params.substring(6));
        if (params.startsWith("server_"))  return handleServerPlaceholder(params.substring(7));
        // substring(7) removes "player_" but keeps "online_", so the cases must include it;
        // "player_online_creative" matches "online_creative". Other player_ keys need a player and
        // return null here.
        if (params.startsWith("player_online_")) return switch (params.substring(7)) {
            case "online_survival"  -> String.valueOf(countPlayersInGameMode(GameMode.SURVIVAL));
            case "online_creative"  -> String.valueOf(countPlayersInGameMode(GameMode.CREATIVE));
            case "online_adventure" -> String.valueOf(countPlayersInGameMode(GameMode.ADVENTURE));
            case "online_spectator" -> String.valueOf(countPlayersInGameMode(GameMode.SPECTATOR));
            default -> null;
        };
        // Clock keys behave exactly as in the player path.
        return switch (params) {
            case "time"     -> LocalDateTime.now().format(TIME_FMT);
            case "date"     -> LocalDateTime.now().format(DATE_FMT);
            case "datetime" -> LocalDateTime.now().format(DATETIME_FMT);
            default         -> null;
        };
    }

    // --- Global timers ------------------------------------------------------------

    private String handleGlobalTimerPlaceholder(String params) {
        // The count is the size of the global timer collection and ignores per-player timers.
        if ("count".equals(params))
            return String.valueOf(ServerTimerManager.getGlobalTimers().size());

        String suffix = null;
        String id;

        // Parsing mirrors the per-player handler: a single-word suffix is split off unless the
        // parameter ends in "_total_seconds", which is handled as a two-word suffix instead.
        int lastUnderscore = params.lastIndexOf('_');
        if (lastUnderscore > 0) {
            String possibleSuffix = params.substring(lastUnderscore + 1);
            if (isTimerSuffix(possibleSuffix) && !params.endsWith("_total_seconds")) {
                id = params.substring(0, lastUnderscore);
                suffix = possibleSuffix;
            } else {
                // handle two-word suffixes like total_seconds
                int secondLast = params.lastIndexOf('_', lastUnderscore - 1);
                if (secondLast > 0) {
                    String possibleDoubleSuffix = params.substring(secondLast + 1);
                    if ("total_seconds".equals(possibleDoubleSuffix)) {
                        id = params.substring(0, secondLast);
                        suffix = possibleDoubleSuffix;
                    } else {
                        id = params;
                    }
                } else {
                    id = params;
                }
            }
        } else {
            id = params;
        }

        // Only the global set is consulted here, so a per-player timer with the same id is never
        // seen on this path.
        ServerTimerManager.TimerInfo timer = ServerTimerManager.getGlobalTimer(id);

        if (suffix == null) {
            return timer != null ? timer.getFormattedTime() : "00";
        }

        // Missing-timer defaults match the per-player handler, so layouts render the same with or
        // without a viewer.
        if (timer == null) {
            return switch (suffix) {
                case "text"                          -> "";
                case "active", "finished", "stopped" -> "false";
                default                              -> "0";
            };
        }

        return switch (suffix) {
            case "hours"         -> String.valueOf(timer.getHours());
            case "minutes"       -> String.valueOf(timer.getMinutes());
            case "seconds"       -> String.valueOf(timer.getSeconds());
            case "total_seconds" -> String.valueOf(timer.getRemainingSeconds());
            case "finished"      -> String.valueOf(timer.isFinished());
            case "active"        -> "true";
            case "stopped"       -> String.valueOf(timer.isStopped());
            case "text"          -> timer.customText;
            case "progress"      -> String.valueOf((int)(timer.getProgress() * 100));
            default              -> null;
        };
    }

    // --- Helpers -------------------------------------------------------------------

    /** Reads an attribute value by Minecraft key (e.g. "max_health"), trying both
     *  the modern key and the legacy "generic." prefix for compatibility across versions. */
    private static double attributeValue(Player player, String key, double fallback) {
        // Attributes are resolved from the registry by key, first as a bare minecraft key such as
        // "max_health".
        Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(key));
        if (attribute == null) {
            // If the bare key is absent, the "generic."-prefixed key is tried, for example
            // "generic.max_health".
            attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic." + key));
        }
        // The fallback is used when neither key is registered or the player has no instance of the
        // attribute.
        if (attribute == null) return fallback;
        // getValue returns the final value after modifiers, so armor includes equipped gear.
        AttributeInstance instance = player.getAttribute(attribute);
        return instance != null ? instance.getValue() : fallback;
    }

    private static String getCardinalDirection(float yaw) {
        // Java's % keeps the sign of negative numbers, so 360 is added and the result reduced
        // again to land in 0–360. A yaw of -90 becomes 270 and is reported as "E".
        float y = ((yaw % 360) + 360) % 360;
        // Yaw 0 faces south and increases clockwise through west (90) and north (180). South
        // straddles the wrap point, so it needs both range checks.
        if (y >= 337.5 || y < 22.5)  return "S";
        if (y < 67.5)                return "SW";
        if (y < 112.5)               return "W";
        if (y < 157.5)               return "NW";
        if (y < 202.5)               return "N";
        if (y < 247.5)               return "NE";
        if (y < 292.5)               return "E";
        return "SE";
    }

    /**
     * Linear scan of online players. The count is recomputed on every request and is never cached.
     */
    private static int countPlayersInGameMode(GameMode mode) {
        int count = 0;
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getGameMode() == mode) count++;
        return count;
    }
}

/*
 * Stand-in for the Bukkit API's Statistic: the statistics that the plug-in reads, each with the
 * type of its extra argument (none, an item or a block).
 */
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, MOB_KILLS, DEATHS, DAMAGE_DEALT, DAMAGE_TAKEN, PLAY_ONE_MINUTE, WALK_ONE_CM,
    SPRINT_ONE_CM, AVIATE_ONE_CM, SWIM_ONE_CM, JUMP, CRAFT_ITEM(Type.ITEM), MINE_BLOCK(Type.BLOCK);

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type { UNTYPED, ITEM, BLOCK }
}

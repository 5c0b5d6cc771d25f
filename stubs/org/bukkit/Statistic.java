/* Stand-in for the Bukkit API's Statistic: the statistics that the plug-in reads. */
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, MOB_KILLS, DEATHS, DAMAGE_DEALT, DAMAGE_TAKEN, PLAY_ONE_MINUTE, WALK_ONE_CM,
    SPRINT_ONE_CM, AVIATE_ONE_CM, SWIM_ONE_CM, JUMP, CRAFT_ITEM, MINE_BLOCK
}

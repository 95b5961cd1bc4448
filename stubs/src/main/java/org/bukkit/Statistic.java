// Stand-in of Bukkit's Statistic enum: a part of the real list, with the same names and types.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, DEATHS, PLAYER_KILLS, MOB_KILLS, JUMP, WALK_ONE_CM, SPRINT_ONE_CM, FISH_CAUGHT,
    DAMAGE_DEALT, DAMAGE_TAKEN, LEAVE_GAME, TIME_SINCE_DEATH,
    MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), KILL_ENTITY(Type.ENTITY);

    public enum Type {UNTYPED, ITEM, BLOCK, ENTITY}

    private final Type type;

    Statistic() {this(Type.UNTYPED);}

    Statistic(Type type) {this.type = type;}

    public Type getType() {return type;}
}

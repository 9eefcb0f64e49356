package org.bukkit;

/** Stand-in for a Paper location: a world and a position. */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double distanceSquared(Location other) {
        // Paper throws IllegalArgumentException for locations in different worlds, but this stub
        // ignores the world.
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}

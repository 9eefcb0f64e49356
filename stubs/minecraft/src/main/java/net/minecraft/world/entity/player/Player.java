package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Stand-in for a player in the client's level: id, position and view angles. */
public class Player {
    private final UUID uuid;
    /**
     * Final in this stub, so position and view angles never change, unlike the game's player,
     * which moves and turns.
     */
    private final Vec3 position;
    private final float yRot;
    private final float xRot;

    public Player(UUID uuid, Vec3 position, float yRot, float xRot) {
        this.uuid = uuid;
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public double distanceToSqr(Vec3 point) {
        double dx = position.x - point.x;
        double dy = position.y - point.y;
        double dz = position.z - point.z;
        return dx * dx + dy * dy + dz * dz;
    }
}

package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the game camera: its position, which the host sets. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}

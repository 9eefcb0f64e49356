package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the camera's render state: its position. */
public class CameraRenderState {
    public Vec3 pos;
}

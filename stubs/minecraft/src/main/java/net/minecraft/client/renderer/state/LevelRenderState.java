package net.minecraft.client.renderer.state;

/** Stand-in for the level's render state: the camera's. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}

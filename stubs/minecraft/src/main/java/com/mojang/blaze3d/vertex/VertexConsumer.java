package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Stand-in for the game's vertex sink: keeps each vertex's position, transformed by its pose. */
public class VertexConsumer {
    private final List<Vector3f> positions = new ArrayList<>();

    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        positions.add(pose.pose().transformPosition(new Vector3f(x, y, z)));
        return this;
    }

    /**
     * Like the setters below, this drops its argument, whereas the game's consumers write each
     * attribute into the vertex.
     */
    public VertexConsumer setColor(int argb) {
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    public VertexConsumer setOverlay(int overlay) {
        return this;
    }

    public VertexConsumer setLight(int light) {
        return this;
    }

    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    public List<Vector3f> positions() {
        return positions;
    }
}

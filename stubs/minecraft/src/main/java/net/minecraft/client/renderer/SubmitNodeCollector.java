package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

/** Stand-in for the game's render submission list: runs custom geometry and keeps what it drew. */
public class SubmitNodeCollector {
    private final List<Submission> submissions = new ArrayList<>();

    /** Draws geometry for one pose. */
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertices);
    }

    /** What one submission drew: its render type, its transform and its vertices. */
    public record Submission(RenderType renderType, Matrix4f pose, VertexConsumer vertices) {
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack.Pose pose = new PoseStack.Pose(new Matrix4f(poseStack.last().pose()));
        VertexConsumer vertices = new VertexConsumer();
        // Renders at once; the game runs it later, at draw time.
        renderer.render(pose, vertices);
        submissions.add(new Submission(renderType, pose.pose(), vertices));
    }

    public List<Submission> submissions() {
        return submissions;
    }
}

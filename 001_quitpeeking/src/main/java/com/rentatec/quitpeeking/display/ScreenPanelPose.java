package com.rentatec.quitpeeking.display;

/** Geometría del panel que muestra la pantalla de un jugador. */
public record ScreenPanelPose(
        boolean enabled,
        boolean firstPerson,
        float x, float y, float z,
        float rightX, float rightY, float rightZ,
        float upX, float upY, float upZ,
        float halfWidth, float halfHeight
) {
    public static ScreenPanelPose normal() {
        return new ScreenPanelPose(false, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Every value must be finite. A disabled pose with non-positive half sizes is accepted as "no
     * panel". Otherwise the position must be within 16 on each axis and both half sizes must be in
     * (0.02, 8].
     */
    public boolean valid() {
        float[] values = {x, y, z, rightX, rightY, rightZ, upX, upY, upZ, halfWidth, halfHeight};
        for (float value : values) {
            if (!Float.isFinite(value)) return false;
        }
        if (!enabled && halfWidth <= 0f && halfHeight <= 0f) return true;
        return Math.abs(x) <= 16f && Math.abs(y) <= 16f && Math.abs(z) <= 16f
                && halfWidth > 0.02f && halfWidth <= 8f && halfHeight > 0.02f && halfHeight <= 8f;
    }

    /**
     * True when both half sizes are positive, so the pose places the panel itself; otherwise the
     * viewer places it by the sender's yaw.
     */
    public boolean hasTransform() {
        return halfWidth > 0f && halfHeight > 0f;
    }

    /**
     * Order matches from() and the wire layout: position, right vector, up vector, half sizes.
     */
    public float[] values() {
        return new float[]{x, y, z, rightX, rightY, rightZ, upX, upY, upZ, halfWidth, halfHeight};
    }

    public static ScreenPanelPose from(boolean enabled, boolean firstPerson, float[] values) {
        if (values.length != 11) throw new IllegalArgumentException("Spatial pose requires 11 values");
        return new ScreenPanelPose(enabled, firstPerson, values[0], values[1], values[2],
                values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10]);
    }
}

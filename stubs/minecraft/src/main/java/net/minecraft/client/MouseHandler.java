package net.minecraft.client;

/** Stand-in for the game's mouse: cursor in window pixels and the left button, set by the host. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean leftPressed;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public void set(double xpos, double ypos, boolean leftPressed) {
        this.xpos = xpos;
        this.ypos = ypos;
        this.leftPressed = leftPressed;
    }
}

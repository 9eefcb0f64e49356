package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for the game client: the player, the level, the open screen, the window, the
 * connection and the client thread's task queue, which the host runs.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Player player;
    public ClientLevel level;
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    /**
     * A fixed 1280 x 720 window at GUI scale 2; the game sizes its window from the display and its
     * options.
     */
    private final Window window = new Window(1280, 720, 2);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    private Minecraft() {
        gameRenderer = new GameRenderer(window.getScreenWidth(), window.getScreenHeight());
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Queues the task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Opens the screen at the window's GUI size, or closes the open one when null. */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Host: joins a server through this connection. */
    public void connect(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Host: leaves the server and fires the disconnect event. */
    public void disconnect() {
        ClientPacketListener left = connection;
        connection = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(left, this);
    }

    /** Host: runs the queued tasks on this thread and returns how many ran. */
    public int runTasks() {
        int count = 0;
        for (Runnable task; (task = tasks.poll()) != null; count++) {
            task.run();
        }
        return count;
    }

    /** Host: one client tick, the queued tasks first, then the end-of-tick event. */
    public void tick() {
        runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host: draws the level from the camera, collecting what the mods submit. */
    public LevelRenderContext renderLevel() {
        LevelRenderContext context = new LevelRenderContext(gameRenderer.mainCamera().position());
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        return context;
    }
}

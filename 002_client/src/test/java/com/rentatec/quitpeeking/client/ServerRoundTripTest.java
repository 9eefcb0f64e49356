/*
 * Loads the plug-in into a server with two joined players and feeds it Alex's messages as the
 * client mod encodes them. A status payload must leave Alex in the TYPING state. After the server
 * sees Alex open a chest, a frame payload from Alex must reach Sam as a display payload. That
 * payload must carry Alex's id, the sequence number, the PNG bytes and the pose unchanged.
 */
package com.rentatec.quitpeeking.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rentatec.quitpeeking.PlayerState;
import com.rentatec.quitpeeking.QuitPeeking;
import com.rentatec.quitpeeking.display.ScreenPanelPose;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** The client's codecs against the server plug-in, as the stand-in server loads it. */
class ServerRoundTripTest {
    @Test
    void clientPayloadsPassTheServerAndRelayedFramesDecodeUnchanged() throws Exception {
        Server server = new Server();
        World world = new World(server);
        // The cast lets the test read the plug-in's player-state manager, and the plug-in keeps
        // its data under target.
        QuitPeeking plugin = (QuitPeeking) server.loadPlugin(Path.of("target", "plugin-data"));
        Player alex = new Player(server, "Alex", new Location(world, 0, 64, 0));
        Player sam = new Player(server, "Sam", new Location(world, 3, 64, 0));
        server.join(alex);
        server.join(sam);

        RegistryFriendlyByteBuf status = new RegistryFriendlyByteBuf();
        ScreenStatusPayload.CODEC.encode(status, new ScreenStatusPayload(6, 10, 20, true));
        // The status enters on the main channel as if Alex's client had sent it, and the assertion
        // expects screen 6 with the pressed flag to map to TYPING.
        server.getMessenger().dispatchIncomingMessage(alex, "quit_peeking:main", status.toByteArray());
        assertEquals(PlayerState.TYPING, plugin.getPlayerStateManager().get(alex).state());

        server.getPluginManager().callEvent(new InventoryOpenEvent(alex, new Inventory(InventoryType.CHEST)));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is blank, 384 by 384. Because the relayed bytes are compared one for one, the
        // plug-in must pass the image through without re-encoding it.
        ImageIO.write(new BufferedImage(384, 384, BufferedImage.TYPE_INT_ARGB), "png", png);
        ScreenPanelPose pose = new ScreenPanelPose(true, true, 0.1f, 1.5f, 0.9f, 1, 0, 0, 0, 1, 0, 0.3f, 0.25f);
        RegistryFriendlyByteBuf frame = new RegistryFriendlyByteBuf();
        ScreenFramePayload.CODEC.encode(frame, new ScreenFramePayload(3, png.toByteArray(), pose));
        server.getMessenger().dispatchIncomingMessage(alex, "quit_peeking:frame", frame.toByteArray());

        // get(0) expects the relayed frame to be the first message Sam received. Any earlier
        // message to Sam would be decoded here instead.
        ScreenDisplayPayload relayed = ScreenDisplayPayload.CODEC.decode(
                new RegistryFriendlyByteBuf(sam.getReceivedMessages().get(0).data()));
        assertEquals(alex.getUniqueId(), relayed.playerId());
        assertEquals(3, relayed.sequence());
        assertArrayEquals(png.toByteArray(), relayed.image());
        assertEquals(pose, relayed.pose());
    }
}

// Stand-in for Minecraft's client (see README): the connection to a world; it holds nothing here.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

// Stand-in for Minecraft's client (see README): the world the player is in; it holds nothing here.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}

// Stand-in for Minecraft (see README): which side a pack serves.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}

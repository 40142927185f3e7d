package dev.lorvolio;

import dev.lorvolio.hud.EdgePulseElement;
import dev.lorvolio.hud.SubtitlePanelElement;
import dev.lorvolio.hud.ThreatRingElement;
import dev.lorvolio.rules.RuleLoader;
import dev.lorvolio.sound.PingTracker;
import dev.lorvolio.sound.SoundCapture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's client entry point: joins the rule loader, the sound capture and the HUD elements to
 * the game.
 */
public final class LorvoLio implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("lorvolio");

    @Override
    public void onInitializeClient() {
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloader(RuleLoader.ID, new RuleLoader());

        // Drawn in this order, so the ring and the panel sit above the edge pulse.
        HudElementRegistry.addLast(id("edge_pulse"), new EdgePulseElement());
        HudElementRegistry.addLast(id("threat_ring"), new ThreatRingElement());
        HudElementRegistry.addLast(id("subtitle_panel"), new SubtitlePanelElement());

        // The sound manager exists only once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> client.getSoundManager().addListener(new SoundCapture()));
        ClientTickEvents.END_CLIENT_TICK.register(SoundCapture::tickSustained);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            PingTracker.clear();
            SoundCapture.clearSustained();
        });
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("lorvolio", path);
    }
}

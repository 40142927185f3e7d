package dev.lorvolio.rules;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** A rule file awaiting load, with the resource-pack position it must load in. */
record PendingRule(Identifier fileId, Resource resource, int order) {}

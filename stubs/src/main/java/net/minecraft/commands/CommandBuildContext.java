// Stand-in for Minecraft's CommandBuildContext: the registry access that commands are built with.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}

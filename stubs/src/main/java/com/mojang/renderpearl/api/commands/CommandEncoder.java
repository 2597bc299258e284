// Stand-in for Blaze3D's CommandEncoder: only what Sanctuary calls.
package com.mojang.renderpearl.api.commands;

public class CommandEncoder {
}

// Stand-in for Minecraft's ProblemReporter: only what Sanctuary calls.
package net.minecraft.util;

public class ProblemReporter {
}

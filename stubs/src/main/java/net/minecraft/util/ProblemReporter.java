// Stand-in for Minecraft's ProblemReporter: collects problems met while reading data (the discarding one drops them).
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}

// Stand-in for Fabric's CommandRegistrationCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.command.v2;

public class CommandRegistrationCallback {
}

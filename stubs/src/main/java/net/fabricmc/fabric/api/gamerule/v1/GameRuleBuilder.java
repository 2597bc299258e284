// Stand-in for Fabric's GameRuleBuilder: only what Sanctuary calls.
package net.fabricmc.fabric.api.gamerule.v1;

public class GameRuleBuilder {
}

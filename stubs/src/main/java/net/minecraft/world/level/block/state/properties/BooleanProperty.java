// Stand-in for Minecraft's BooleanProperty: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    private final String name;

    private BooleanProperty(String name) {
        this.name = name;
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public java.util.List<Boolean> getPossibleValues() {
        return java.util.List.of(true, false);
    }
}

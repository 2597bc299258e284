// Stand-in for Minecraft's EnumProperty: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final String name;
    private final Class<T> type;

    protected EnumProperty(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type);
    }

    public String getName() {
        return name;
    }

    @Override
    public java.util.List<T> getPossibleValues() {
        return java.util.List.of(type.getEnumConstants());
    }
}

// Stand-in for Minecraft's IntegerProperty: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
    private final String name;
    private final int min;
    private final int max;

    private IntegerProperty(String name, int min, int max) {
        this.name = name;
        this.min = min;
        this.max = max;
    }

    /**
     * Unlike Minecraft, this accepts a negative min, or a max not above min, without throwing.
     */
    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    public String getName() {
        return name;
    }

    @Override
    public java.util.List<Integer> getPossibleValues() {
        return java.util.stream.IntStream.rangeClosed(min, max).boxed().toList();
    }
}

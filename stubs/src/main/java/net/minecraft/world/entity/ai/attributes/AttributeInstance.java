// Stand-in for Minecraft's AttributeInstance: only what Sanctuary calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final net.minecraft.core.Holder<Attribute> attribute;
    private final java.util.Map<net.minecraft.resources.Identifier, AttributeModifier> modifiers = new java.util.LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(net.minecraft.core.Holder<Attribute> attribute) { this.attribute = attribute; this.baseValue = attribute.value().getDefaultValue(); }
    public void setBaseValue(double value) { baseValue = value; }
    public AttributeModifier getModifier(net.minecraft.resources.Identifier id) { return modifiers.get(id); }
    /**
     * A second modifier with the same id replaces the first here; Minecraft's throws.
     */
    public void addTransientModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }
    public boolean removeModifier(net.minecraft.resources.Identifier id) { return modifiers.remove(id) != null; }
    /**
     * No clamping to the attribute's range here, unlike Minecraft's.
     */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) value += m.amount();
        double result = value;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + m.amount();
        return result;
    }
}

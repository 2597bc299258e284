// Stand-in for Minecraft's Cat: only what Sanctuary calls.
package net.minecraft.world.entity.animal.feline;

public class Cat extends net.minecraft.world.entity.TamableAnimal {
    public Cat(net.minecraft.world.entity.EntityType<? extends Cat> type, net.minecraft.world.level.Level level) { super(type, level); }
}

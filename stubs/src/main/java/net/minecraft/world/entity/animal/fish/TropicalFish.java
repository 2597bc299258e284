// Stand-in for Minecraft's TropicalFish: only what Sanctuary calls.
package net.minecraft.world.entity.animal.fish;

public class TropicalFish extends net.minecraft.world.entity.animal.fish.WaterAnimal {
    public TropicalFish(net.minecraft.world.entity.EntityType<? extends TropicalFish> type, net.minecraft.world.level.Level level) { super(type, level); }

    /**
     * Pattern and colours stay fixed at KOB and white here; Minecraft's read them from the fish's
     * variant data.
     */
    private Pattern pattern = Pattern.KOB;
    private net.minecraft.world.item.DyeColor baseColor = net.minecraft.world.item.DyeColor.WHITE;
    private net.minecraft.world.item.DyeColor patternColor = net.minecraft.world.item.DyeColor.WHITE;

    public Pattern getPattern() {
        return pattern;
    }

    public net.minecraft.world.item.DyeColor getBaseColor() {
        return baseColor;
    }

    public net.minecraft.world.item.DyeColor getPatternColor() {
        return patternColor;
    }

    /** The fish shapes: size (small 0, large 1) in the low byte, index in the next. */
    public enum Pattern {
        KOB(0, 0), SUNSTREAK(0, 1), SNOOPER(0, 2), DASHER(0, 3), BRINELY(0, 4), SPOTTY(0, 5),
        FLOPPER(1, 0), STRIPEY(1, 1), GLITTER(1, 2), BLOCKFISH(1, 3), BETTY(1, 4), CLAYFISH(1, 5);

        private final int packedId;

        Pattern(int size, int index) {
            this.packedId = size | index << 8;
        }

        public int getPackedId() {
            return packedId;
        }
    }
}

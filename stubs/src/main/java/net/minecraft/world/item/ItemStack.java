// Stand-in for Minecraft's ItemStack: only what Sanctuary calls.
package net.minecraft.world.item;

/**
 * Keeps item, count and components in a plain map seeded from the item's own, and writes them
 * through a data codec and a network codec; many game behaviours here do nothing or give fixed
 * values.
 */
public class ItemStack {

    public static final ItemStack EMPTY = new ItemStack((net.minecraft.world.level.ItemLike) null, 0);

    private final net.minecraft.world.item.Item item;

    private int count;

    private int popTime;

    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();

    public ItemStack(net.minecraft.world.level.ItemLike item) {
        this(item, 1);
    }

    public ItemStack(net.minecraft.world.level.ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) this.components.putAll(this.item.components().values());
    }

    public boolean isEmpty() {
        return item == null || item == net.minecraft.world.item.Items.AIR || count <= 0;
    }

    public net.minecraft.world.item.Item getItem() {
        return isEmpty() ? net.minecraft.world.item.Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean is(net.minecraft.world.item.Item other) {
        return getItem() == other;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        copy.popTime = popTime;
        return copy;
    }

    public int getMaxStackSize() {
        // Falls back to 64 because Properties here adds no default stack size, unlike the game's
        // item components.
        return getOrDefault(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, 64);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.isEmpty() && second.isEmpty() || first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    /**
     * Does nothing here; the game's stack ticks its item.
     */
    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EquipmentSlot slot) {
    }

    /**
     * Always false here; the game's stack asks its tool component.
     */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return false;
    }
    public ItemStack(net.minecraft.core.Holder<Item> item) { this(item.value(), 1); }
    /** {"id", "count", "components"}: the item id, the count, and the components that differ from the item's own (those the stand-in can write). */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = com.mojang.serialization.Codec.of("item_stack",
            (ops, stack) -> stack.isEmpty() ? com.mojang.serialization.DataResult.error(() -> "Item stack must not be empty") : encodeStack(ops, stack),
            (ops, input) -> decodeStack(ops, input).flatMap(stack -> stack.isEmpty() ? com.mojang.serialization.DataResult.error(() -> "Item stack must not be empty") : com.mojang.serialization.DataResult.success(stack)));
    /** As CODEC, and an empty stack is an empty map. */
    public static final com.mojang.serialization.Codec<ItemStack> OPTIONAL_CODEC = com.mojang.serialization.Codec.of("optional_item_stack",
            (ops, stack) -> stack.isEmpty() ? com.mojang.serialization.DataResult.success(ops.createMap(java.util.stream.Stream.empty())) : encodeStack(ops, stack),
            (ops, input) -> ops.getMapValues(input).map(entries -> entries.findAny().isEmpty()).result().orElse(false)
                    ? com.mojang.serialization.DataResult.success(EMPTY) : decodeStack(ops, input));
    /**
     * Only these seven component types are written and read: any other component on a stack is
     * left out when encoding, and a saved name not listed here fails decoding.
     */
    private static java.util.Map<String, com.mojang.datafixers.util.Pair<net.minecraft.core.component.DataComponentType<?>, com.mojang.serialization.Codec<?>>> savedComponents() {
        var out = new java.util.LinkedHashMap<String, com.mojang.datafixers.util.Pair<net.minecraft.core.component.DataComponentType<?>, com.mojang.serialization.Codec<?>>>();
        java.util.function.BiConsumer<net.minecraft.core.component.DataComponentType<?>, com.mojang.serialization.Codec<?>> add = (type, codec) -> out.put(type.toString(), com.mojang.datafixers.util.Pair.of(type, codec));
        add.accept(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.nbt.CompoundTag.CODEC.xmap(net.minecraft.world.item.component.CustomData::of, net.minecraft.world.item.component.CustomData::copyTag));
        add.accept(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.ComponentSerialization.CODEC);
        add.accept(net.minecraft.core.component.DataComponents.ITEM_NAME, net.minecraft.network.chat.ComponentSerialization.CODEC);
        add.accept(net.minecraft.core.component.DataComponents.DAMAGE, com.mojang.serialization.Codec.INT);
        add.accept(net.minecraft.core.component.DataComponents.MAX_DAMAGE, com.mojang.serialization.Codec.INT);
        add.accept(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, com.mojang.serialization.Codec.INT);
        add.accept(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, com.mojang.serialization.Codec.BOOL);
        return out;
    }
    @SuppressWarnings("unchecked")
    private static com.mojang.serialization.DataResult<Object> encodeStack(com.mojang.serialization.DynamicOps<Object> ops, ItemStack stack) {
        var fields = new java.util.ArrayList<com.mojang.datafixers.util.Pair<Object, Object>>();
        fields.add(com.mojang.datafixers.util.Pair.of(ops.createString("id"), ops.createString(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())))));
        fields.add(com.mojang.datafixers.util.Pair.of(ops.createString("count"), ops.createInt(stack.getCount())));
        var components = new java.util.ArrayList<com.mojang.datafixers.util.Pair<Object, Object>>();
        var defaults = stack.getItem().components().values();
        for (var saved : savedComponents().entrySet()) {
            Object value = stack.components.get(saved.getValue().getFirst());
            if (value == null || value.equals(defaults.get(saved.getValue().getFirst()))) continue;
            var encoded = ((com.mojang.serialization.Codec<Object>) saved.getValue().getSecond()).encodeStart(ops, value);
            if (encoded.isError()) return encoded;
            components.add(com.mojang.datafixers.util.Pair.of(ops.createString(saved.getKey()), encoded.getOrThrow()));
        }
        if (!components.isEmpty()) fields.add(com.mojang.datafixers.util.Pair.of(ops.createString("components"), ops.createMap(components.stream())));
        return com.mojang.serialization.DataResult.success(ops.createMap(fields.stream()));
    }
    @SuppressWarnings("unchecked")
    private static com.mojang.serialization.DataResult<ItemStack> decodeStack(com.mojang.serialization.DynamicOps<Object> ops, Object input) {
        var fields = new java.util.HashMap<String, Object>();
        var entries = ops.getMapValues(input);
        if (entries.isError()) return com.mojang.serialization.DataResult.error(() -> "Not an item stack: " + input);
        entries.getOrThrow().forEach(e -> fields.put(ops.getStringValue(e.getFirst()).result().orElse(""), e.getSecond()));
        var id = fields.containsKey("id") ? net.minecraft.resources.Identifier.CODEC.parse(ops, fields.get("id")) : com.mojang.serialization.DataResult.<net.minecraft.resources.Identifier>error(() -> "No key id");
        if (id.isError()) return com.mojang.serialization.DataResult.error(() -> id.errorMessage().orElseThrow());
        if (!net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id.getOrThrow())) return com.mojang.serialization.DataResult.error(() -> "Unknown item " + id.getOrThrow());
        // Any int is taken as the count, where the game's codec limits it to 1 through 99.
        var count = fields.containsKey("count") ? com.mojang.serialization.Codec.INT.parse(ops, fields.get("count")) : com.mojang.serialization.DataResult.success(1);
        if (count.isError()) return com.mojang.serialization.DataResult.error(() -> count.errorMessage().orElseThrow());
        ItemStack stack = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id.getOrThrow()), count.getOrThrow());
        if (fields.containsKey("components")) {
            var components = ops.getMapValues(fields.get("components"));
            if (components.isError()) return com.mojang.serialization.DataResult.error(() -> components.errorMessage().orElseThrow());
            var known = savedComponents();
            for (var entry : components.getOrThrow().toList()) {
                String name = ops.getStringValue(entry.getFirst()).result().orElse("");
                var saved = known.get(name);
                if (saved == null) return com.mojang.serialization.DataResult.error(() -> "Unknown component " + name);
                var value = saved.getSecond().parse(ops, entry.getSecond());
                if (value.isError()) return com.mojang.serialization.DataResult.error(() -> value.errorMessage().orElseThrow());
                stack.components.put(saved.getFirst(), value.getOrThrow());
            }
        }
        return com.mojang.serialization.DataResult.success(stack);
    }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }
    public void consume(int amount, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player p) || !p.hasInfiniteMaterials()) shrink(amount);
    }
    public ItemStack split(int amount) { int taken = Math.min(amount, getCount()); ItemStack part = copyWithCount(taken); shrink(taken); return part; }
    public int getDamageValue() { return getOrDefault(net.minecraft.core.component.DataComponents.DAMAGE, 0); }
    /**
     * Stores the value as given; the game's stack clamps it between zero and the maximum damage.
     */
    public void setDamageValue(int damage) { set(net.minecraft.core.component.DataComponents.DAMAGE, damage); }
    public int getMaxDamage() { return getOrDefault(net.minecraft.core.component.DataComponents.MAX_DAMAGE, 0); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    /**
     * Skips the game's creative exemption and enchantment effects: every call adds the full
     * amount, and reaching the maximum shrinks the stack by one and reports the item.
     */
    public void hurtAndBreak(int amount, net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player, java.util.function.Consumer<Item> onBreak) {
        if (!isDamageableItem()) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) { Item broken = getItem(); shrink(1); onBreak.accept(broken); }
    }
    public void setPopTime(int popTime) { this.popTime = popTime; }
    /**
     * Always empty, unlike the game's stack, which asks its item.
     */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() { return java.util.Optional.empty(); }
    public boolean is(net.minecraft.core.Holder<Item> holder) { return getItem() == holder.value(); }
    /**
     * Always false here; the game's stack checks the item's tags.
     */
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return false; }
    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T fallback) { T value = get(type); return value == null ? fallback : value; }
    public boolean has(net.minecraft.core.component.DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(net.minecraft.core.component.DataComponentType<T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    public void applyComponents(net.minecraft.core.component.DataComponentMap map) { for (var type : map.keySet()) components.put(type, map.get(type)); }
    public net.minecraft.network.chat.Component getCustomName() { return get(net.minecraft.core.component.DataComponents.CUSTOM_NAME); }
    public net.minecraft.network.chat.Component getHoverName() {
        net.minecraft.network.chat.Component name = getCustomName();
        if (name == null) name = get(net.minecraft.core.component.DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName();
    }

    public boolean canDestroyBlock(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return getItem().canDestroyBlock(this, state, level, pos, player);
    }
    /** Item and count go over the wire (components are not carried by the stand-in). */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.getCount());
                // The id goes as text, where the game's codec sends a registry number and the
                // component changes.
                if (!stack.isEmpty()) buf.writeUtf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            },
            buf -> {
                int count = buf.readVarInt();
                return count <= 0 ? EMPTY : new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(buf.readUtf())), count);
            });
    /**
     * Same codec as the optional one, so empty stacks pass, where the game's STREAM_CODEC refuses
     * them.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;
    /**
     * Does nothing here, unlike the game's, which records the craft and tells the item.
     */
    public void onCraftedBy(net.minecraft.world.entity.player.Player player, int amount) {}
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.entity.EquipmentSlot slot) {
        if (owner.level() instanceof net.minecraft.server.level.ServerLevel level) hurtAndBreak(amount, level, owner instanceof net.minecraft.server.level.ServerPlayer p ? p : null, item -> {});
    }
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.InteractionHand hand) {
        hurtAndBreak(amount, owner, hand == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
    }
    public net.minecraft.network.chat.Component getStyledHoverName() { return getHoverName(); }
    public net.minecraft.world.item.component.SwingAnimation getAttackAnimation() { return net.minecraft.world.item.component.SwingAnimation.DEFAULT; }
}

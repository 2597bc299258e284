/*
 * Keeps a per-player record of limited companion resources and stores it as a JSON string in a
 * persistent attachment that survives death. The record has three timed pools (health, air and
 * guard) plus a movement allowance. Reads go through state(), which parses the string and caches
 * the result for as long as the raw string stays the same. Writes go through save(), which updates
 * the attachment and the cache together. A pool's debits expire after a window, and the movement
 * allowance is reset once the player has stood on solid ground for four calls of tick() in a row.
 */
package fr.ixrerix.sanctuary.companion;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.AtomicJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class CompanionBudget {
    /**
     * The value is the JSON text produced by State.json(), and it is checked again by State.parse
     * when read.
     */
    public static final AttachmentType<String> RECORD = AttachmentRegistry.create(
            SanctuaryMod.id("companion_budgets_v2"), b -> b.persistent(Codec.STRING).copyOnDeath());

    public enum Pool {
        /**
         * Each window is added to CompanionService.now() values to give the time at which a debit
         * stops counting.
         */
        HEALTH(20 * 1000), AIR(30 * 1000), GUARD(20 * 1000);

        final long window;

        Pool(final long window) {
            this.window = window;
        }
    }

    public record Debit(long until, double amount) {
        public Debit {
            if (until < 0 || !Double.isFinite(amount) || amount <= 0)
                throw new IllegalArgumentException("Invalid debit");
        }
    }

    public record State(int schema, List<Debit> health, List<Debit> air, List<Debit> guard,
            double horizontal, double vertical, boolean rabbit) {
        /**
         * Rejects a null list, more than 122 entries, null entries, or until values that are not
         * strictly increasing. It returns an immutable copy, so a State never shares a caller's
         * list.
         */
        private static List<Debit> checked(final List<Debit> values) {
            if (values == null || values.size() > 122)
                throw new IllegalArgumentException("Invalid budget history");
            var last = -1L;
            for (var value : values)
                if (value == null || value.until() <= last)
                    throw new IllegalArgumentException("Unordered history");
                else
                    last = value.until();
            return List.copyOf(values);
        }

        public State {
            // Only schema 1 is accepted. The horizontal allowance used must lie in 0..8 and the
            // vertical in 0..4, which are the same limits movement() enforces.
            if (schema != 1 || !Double.isFinite(horizontal) || !Double.isFinite(vertical) || horizontal < 0
                    || horizontal > 8 || vertical < 0 || vertical > 4)
                throw new IllegalArgumentException("Invalid familiar budget");
            health = checked(health);
            air = checked(air);
            guard = checked(guard);
        }

        public List<Debit> debits(final Pool pool) {
            return switch (pool) {
                case HEALTH -> health;
                case AIR -> air;
                case GUARD -> guard;
            };
        }

        /**
         * Sums only the debits that have not expired and takes them off the cap, never going below
         * zero. With a cap of 4 and live debits of 1.5 and 3, the result is 0.
         */
        public double remaining(final Pool pool, final double cap, final long now) {
            return Math.max(0, cap - debits(pool).stream().filter(d -> d.until() > now)
                    .mapToDouble(Debit::amount).sum());
        }

        /**
         * Returns a new State and leaves this one unchanged. Expired debits of the chosen pool are
         * dropped, and the other pools are carried over as they are.
         */
        public State debit(final Pool pool, final double amount, final long now) {
            if (amount <= 0 || !Double.isFinite(amount))
                throw new IllegalArgumentException("Invalid expenditure");
            var current = new ArrayList<>(debits(pool).stream().filter(d -> d.until() > now).toList());
            // Rounds now up to a multiple of 250 and adds the window. For HEALTH at now = 1001:
            // (1250 / 250) * 250 = 1250, plus 20000 gives 21250. addExact throws instead of
            // wrapping on overflow.
            var expiry = Math.addExact(((Math.addExact(now, 249) / 250) * 250), pool.window);
            // Never expires earlier than the newest existing debit. This keeps until values
            // increasing, which checked() requires.
            if (!current.isEmpty())
                expiry = Math.max(expiry, current.getLast().until());
            var total = amount;
            // A debit that falls in the same 250 bucket is merged into the last entry instead of
            // being added, which keeps the list short.
            if (!current.isEmpty() && current.getLast().until() == expiry)
                total += current.removeLast().amount();
            current.add(new Debit(expiry, total));
            return new State(1, pool == Pool.HEALTH ? current : health, pool == Pool.AIR ? current : air,
                    pool == Pool.GUARD ? current : guard, horizontal, vertical, rabbit);
        }

        public String json() {
            return GSON.toJson(this);
        }

        /**
         * A null attachment means no record yet. Before Gson binds the record, the field names are
         * checked through AtomicJson.fields, schema must be an exact int, rabbit a real JSON
         * boolean, and each until an exact long. The record constructor then enforces the value
         * rules.
         */
        public static State parse(final String raw) {
            if (raw == null)
                return EMPTY;
            if (raw.length() > 24576)
                throw new IllegalArgumentException("Oversized budget");
            JsonElement tree = AtomicJson.parse(raw);
            AtomicJson.fields(tree, "schema", "health", "air", "guard", "horizontal", "vertical", "rabbit");
            tree.getAsJsonObject().get("schema").getAsBigDecimal().intValueExact();
            if (!tree.getAsJsonObject().get("rabbit").isJsonPrimitive()
                    || !tree.getAsJsonObject().get("rabbit").getAsJsonPrimitive().isBoolean())
                throw new IllegalArgumentException("Expected boolean");
            for (var field : List.of("health", "air", "guard"))
                for (var element : tree.getAsJsonObject().getAsJsonArray(field)) {
                    AtomicJson.fields(element, "until", "amount");
                    element.getAsJsonObject().get("until").getAsBigDecimal().longValueExact();
                }
            return Objects.requireNonNull(GSON.fromJson(tree, State.class));
        }
    }

    private static final Gson GSON = new Gson();
    public static final State EMPTY = new State(1, List.of(), List.of(), List.of(), 0, 0, false);

    private record Cached(String raw, State state) {
    }

    /**
     * Both maps are weak on the player object, so entries go away once the player object is
     * garbage-collected.
     */
    private static final Map<ServerPlayer, Cached> CACHE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Integer> GROUND = new WeakHashMap<>();

    private CompanionBudget() {
    }

    /**
     * A parse failure is logged and cached as null without touching the attachment, so the bad
     * string is kept and not parsed again until it changes. Every caller here treats null as
     * nothing available.
     */
    public static State state(final ServerPlayer player) {
        var raw = player.getAttached(RECORD);
        var old = CACHE.get(player);
        if (old != null && Objects.equals(raw, old.raw()))
            return old.state();
        State state = null;
        try {
            state = State.parse(raw);
        } catch (RuntimeException exception) {
            SanctuaryMod.LOGGER.error("Invalid companion budget for {}; original retained", player.getUUID(),
                    exception);
        }
        CACHE.put(player, new Cached(raw, state));
        return state;
    }

    private static void save(final ServerPlayer player, final State state) {
        var json = state.json();
        player.setAttached(RECORD, json);
        CACHE.put(player, new Cached(json, state));
    }

    public static void resetForOperator(final ServerPlayer player) {
        save(player, EMPTY);
    }

    /**
     * For example, 20 max health gives 4 healable points per window, and 300 max air gives 100.
     */
    public static double cap(final ServerPlayer player, final Pool pool) {
        return switch (pool) {
            case HEALTH -> player.getMaxHealth() * 0.20;
            case AIR -> player.getMaxAirSupply() / 3.0;
            case GUARD -> 300.0 * 20.0;
        };
    }

    public static double remaining(final ServerPlayer player, final Pool pool) {
        var state = state(player);
        var record = CompanionService.record(player);
        // HEALTH and AIR give nothing while their cooldown in the companion record is still
        // running. GUARD compares against 0, so it depends only on its debits.
        if (state == null || record == null
                || (pool == Pool.HEALTH ? record.healReadyAt()
                        : pool == Pool.AIR ? record.airReadyAt() : 0) > CompanionService.now())
            return 0;
        return state.remaining(pool, cap(player, pool), CompanionService.now());
    }

    public static double spend(final ServerPlayer player, final Pool pool, final double request) {
        // Negative requests count as zero, and the grant is capped at what remains. A null state
        // gives a remaining of 0, so debit is never called on null.
        var allowed = Math.min(Math.max(0, request), remaining(player, pool));
        if (allowed > 0)
            save(player, state(player).debit(pool, allowed, CompanionService.now()));
        return allowed;
    }

    public static float heal(final ServerPlayer player, final float requested) {
        // Limited by missing health and the remaining budget: at 18/20 health with 5 requested and
        // 4 remaining, 2 is applied.
        var amount = (float) Math.min(Math.max(0, player.getMaxHealth() - player.getHealth()),
                Math.min(requested, remaining(player, Pool.HEALTH)));
        if (amount <= 0)
            return 0;
        var before = player.getHealth();
        player.heal(amount);
        // Only the health actually gained is charged, since heal may apply less than asked.
        var received = Math.max(0, player.getHealth() - before);
        if (received > 0)
            spend(player, Pool.HEALTH, received);
        return received;
    }

    public static int air(final ServerPlayer player, final int request) {
        return (int) spend(player, Pool.AIR,
                Math.min(Math.max(0, request), Math.floor(remaining(player, Pool.AIR) + 1.0E-9)));
    }

    /**
     * True only when the root vehicle is on the ground and the player is not under a suspending,
     * platform or lava or water walking effect.
     */
    public static boolean durable(final ServerPlayer player) {
        Entity support = player.getRootVehicle();
        if (!support.onGround() || CompanionEffects.suspended(player) || CompanionPlatform.active(player)
                || CompanionEffects.has(player, CompanionEffects.Kind.LAVA_WALK)
                || CompanionEffects.has(player, CompanionEffects.Kind.WATER_WALK))
            return false;
        // The box is narrowed slightly and moved 0.06 down, so it only finds blocks right under
        // the support and not walls touching its sides.
        AABB feet = support.getBoundingBox().deflate(0.01, 0, 0.01).move(0, -0.06, 0);
        return CompanionWorld.permitted(player, support.blockPosition().below(), "support")
                && !player.level().noBlockCollision(support, feet);
    }

    public static void tick(final ServerPlayer player) {
        // The stored streak tops out at 4. Any call where the player is not grounded sets it back
        // to 0.
        var streak = durable(player) ? GROUND.getOrDefault(player, 0) + 1 : 0;
        GROUND.put(player, Math.min(4, streak));
        var state = state(player);
        // After four grounded calls in a row, the movement allowance and rabbit flag are cleared.
        // The write happens only when something is actually in use.
        if (streak >= 4 && state != null
                && (state.horizontal() > 0 || state.vertical() > 0 || state.rabbit()))
            save(player, new State(1, state.health(), state.air(), state.guard(), 0, 0, false));
    }

    /**
     * Grants the movement only if it fits in the unused allowance of 8 horizontal and 4 vertical,
     * with 1e-6 of tolerance for rounding, and only if rabbit is not already used. With 6
     * horizontal used, a request of 2 passes and the stored total is held at 8.
     */
    public static boolean movement(final ServerPlayer player, final double horizontal, final double vertical,
            final boolean rabbit) {
        var state = state(player);
        if (state == null || rabbit && state.rabbit() || horizontal < 0 || vertical < 0
                || horizontal > 8 - state.horizontal() + 1.0e-6 || vertical > 4 - state.vertical() + 1.0e-6)
            return false;
        save(player, new State(1, state.health(), state.air(), state.guard(),
                Math.min(8, state.horizontal() + horizontal), Math.min(4, state.vertical() + vertical),
                state.rabbit() || rabbit));
        // A granted movement restarts the ground streak, so four fresh grounded calls are needed
        // before the allowance resets.
        GROUND.put(player, 0);
        return true;
    }
}

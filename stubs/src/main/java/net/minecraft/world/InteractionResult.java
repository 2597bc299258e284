// Stand-in for Minecraft's InteractionResult: the outcome of a use/attack (pass, success, consume, fail).
package net.minecraft.world;

/**
 * Success carries only a name in this stub, without the swing source and item context of the
 * game's Success.
 */
public interface InteractionResult {
    Success SUCCESS = new Success("success");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    record Success(String kind) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}

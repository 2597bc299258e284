/*
 * Gives every EntityRenderState its own MobHeadState, reached by casting the state to
 * MobHeadState.Access.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.MobHeadState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class MobHeadStateMixin implements MobHeadState.Access {

    /**
     * Created with the state and never replaced, so its fields carry over between extractions.
     */
    @Unique
    private final MobHeadState sanctuary$hat = new MobHeadState();

    @Override
    public MobHeadState sanctuary$mobHat() {
        return sanctuary$hat;
    }
}

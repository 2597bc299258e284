/*
 * Routes six block-editor packet handlers through HeadBlockEditor.packet, together with the block
 * position each packet targets: command, structure, jigsaw, jigsaw generate, test and test
 * instance blocks. Each wrapper passes the original handler as a Runnable, so HeadBlockEditor
 * decides whether it runs and in what context. If that Runnable is never run, the packet gets no
 * vanilla handling.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockEditor;

import net.minecraft.network.protocol.game.ServerboundJigsawGeneratePacket;
import net.minecraft.network.protocol.game.ServerboundSetCommandBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSetJigsawBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSetStructureBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSetTestBlockPacket;
import net.minecraft.network.protocol.game.ServerboundTestInstanceBlockActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class HeadBlockEditorPacketsMixin {
    /**
     * The player owning this connection, passed with every wrapped packet.
     */
    @Shadow public ServerPlayer player;

    /**
     * next.call(p) invokes the original handler along with any other wrappers on it.
     */
    @WrapMethod(method = "handleSetCommandBlock")
    private void sanctuary$command(ServerboundSetCommandBlockPacket p, Operation<Void> next) { HeadBlockEditor.packet(player, p.getPos(), () -> next.call(p)); }

    @WrapMethod(method = "handleSetStructureBlock")
    private void sanctuary$structure(ServerboundSetStructureBlockPacket p, Operation<Void> next) { HeadBlockEditor.packet(player, p.getPos(), () -> next.call(p)); }

    @WrapMethod(method = "handleSetJigsawBlock")
    private void sanctuary$jigsaw(ServerboundSetJigsawBlockPacket p, Operation<Void> next) { HeadBlockEditor.packet(player, p.getPos(), () -> next.call(p)); }

    @WrapMethod(method = "handleJigsawGenerate")
    private void sanctuary$generate(ServerboundJigsawGeneratePacket p, Operation<Void> next) { HeadBlockEditor.packet(player, p.getPos(), () -> next.call(p)); }

    /**
     * Test block packets expose their position as position() and test instance packets as pos(),
     * unlike the getPos() used by the other four.
     */
    @WrapMethod(method = "handleSetTestBlock")
    private void sanctuary$test(ServerboundSetTestBlockPacket p, Operation<Void> next) { HeadBlockEditor.packet(player, p.position(), () -> next.call(p)); }

    @WrapMethod(method = "handleTestInstanceBlockAction")
    private void sanctuary$testInstance(ServerboundTestInstanceBlockActionPacket p, Operation<Void> next) { HeadBlockEditor.packet(player, p.pos(), () -> next.call(p)); }
}

// Stand-in for Minecraft's ClientboundSetPassengersPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

/**
 * Records the vehicle id and its passengers' ids when constructed.
 */
public class ClientboundSetPassengersPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(net.minecraft.world.entity.Entity vehicle) {
        this.vehicle = vehicle.getId();
        this.passengers = vehicle.getPassengers().stream().mapToInt(net.minecraft.world.entity.Entity::getId).toArray();
    }
}

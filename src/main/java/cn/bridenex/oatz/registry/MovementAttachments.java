/*
 * Registers two data attachment types in the wsee namespace for flying-hook state: a byte phase
 * defaulting to 0 and a boolean offhand flag defaulting to false. Each is synced to clients with
 * its matching stream codec once register has attached TYPES to the mod bus.
 */
package cn.bridenex.oatz.registry;

import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class MovementAttachments {
	private static final DeferredRegister<AttachmentType<?>> TYPES =
		DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "wsee");

	/**
	 * A holder with no stored value reads as phase 0.
	 */
	public static final Supplier<AttachmentType<Byte>> HOOK_PHASE = TYPES.register("flying_hook_phase", () ->
		AttachmentType.builder(() -> (byte) 0).sync(ByteBufCodecs.BYTE).build());

	public static final Supplier<AttachmentType<Boolean>> HOOK_OFFHAND = TYPES.register("flying_hook_offhand", () ->
		AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build());

	private MovementAttachments() {
	}

	public static void register(IEventBus bus) {
		TYPES.register(bus);
	}
}

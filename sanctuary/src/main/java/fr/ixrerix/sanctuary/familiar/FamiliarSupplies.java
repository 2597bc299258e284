/*
 * Finds the item a familiar technique consumes in a player's inventory and returns it with a
 * commit action that performs the removal. Removal is planned through CompanionInventory.Plan, or
 * for the offhand checked again at commit time, so the inventory changes only when commit runs. A
 * null result means the technique cannot be supplied, and an empty item means it needs no
 * resource.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.arena.Arenas;
import fr.ixrerix.sanctuary.companion.CompanionInventory;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FamiliarSupplies {
	public record Reserved(ItemStack item, Runnable commit) {}

	private FamiliarSupplies() {}

	public static Reserved reserve(ServerPlayer player, FamiliarProfile.Technique technique) {
		String resource = technique.resource();
		// In a running arena match whose rules turn supplies off, these resources are refused;
		// arrows, snowballs, shields and wool stay allowed.
		if (Arenas.running(player) && !Arenas.match(player).rules.supplies()
			&& Set.of("food", "milk", "invisibility", "splash_potion", "offhand").contains(resource)) return null;
		if (resource.isEmpty()) return new Reserved(ItemStack.EMPTY, () -> {});
		if (resource.equals("offhand")) {
			// The copy is a snapshot: commit throws if the offhand no longer matches it. For
			// example, 16 items with technique.count() 4 reserve 4, and commit shrinks the offhand
			// by 4.
			ItemStack item = player.getOffhandItem().copy();
			if (item.isEmpty()) return null;
			int amount = Math.min(item.getCount(), technique.count());
			return new Reserved(item.copyWithCount(amount), () -> {
				if (!ItemStack.matches(player.getOffhandItem(), item)) throw new IllegalStateException("Prepared offhand supply changed");
				player.getOffhandItem().shrink(amount);
				player.inventoryMenu.broadcastChanges();
			});
		}
		Predicate<ItemStack> matcher = switch (resource) {
			case "food" -> stack -> stack.has(DataComponents.FOOD) && stack.get(DataComponents.FOOD).nutrition() > 0;
			case "milk" -> stack -> stack.is(Items.MILK_BUCKET);
			case "arrow" -> stack -> stack.is(ItemTags.ARROWS);
			case "snowball" -> stack -> stack.is(Items.SNOWBALL);
			case "shield" -> stack -> stack.is(Items.SHIELD);
			case "wool" -> stack -> stack.is(ItemTags.WOOL);
			case "splash_potion" -> stack -> stack.is(Items.SPLASH_POTION) && stack.has(DataComponents.POTION_CONTENTS);
			case "invisibility" -> stack -> stack.is(Items.POTION) && stack.has(DataComponents.POTION_CONTENTS)
				&& StreamSupport.stream(stack.get(DataComponents.POTION_CONTENTS).getAllEffects().spliterator(), false)
				.anyMatch(effect -> effect.getEffect() == MobEffects.INVISIBILITY);
			// An unrecognised resource matches nothing, so the method returns null.
			default -> stack -> false;
		};
		ItemStack found = ItemStack.EMPTY;
		// The first matching slot becomes a one-item template; the later take accepts any stack
		// with the same item and components.
		for (int slot : CompanionInventory.slots(player, true)) {
			ItemStack stored = player.getInventory().getItem(slot);
			if (matcher.test(stored)) {
				found = stored.copyWithCount(1);
				break;
			}
		}
		if (found.isEmpty()) return null;
		// A shield only has to be present and is never consumed.
		if (resource.equals("shield")) return new Reserved(found, () -> {});
		// Arrows and snowballs use technique.count(), everything else uses one; if too few match,
		// take fails and the method returns null.
		int count = resource.equals("arrow") || resource.equals("snowball") ? technique.count() : 1;
		var plan = new CompanionInventory.Plan(player);
		ItemStack source = found;
		if (!plan.take(candidate -> ItemStack.isSameItemSameComponents(candidate, source), count)) return null;
		// Consumed containers are returned to the inventory
		if (resource.equals("milk") && !plan.give(new ItemStack(Items.BUCKET))) return null;
		if (resource.equals("invisibility") && !plan.give(new ItemStack(Items.GLASS_BOTTLE))) return null;
		if (resource.equals("food")
			&& (found.is(Items.MUSHROOM_STEW) || found.is(Items.BEETROOT_SOUP)
				|| found.is(Items.RABBIT_STEW) || found.is(Items.SUSPICIOUS_STEW))
			&& !plan.give(new ItemStack(Items.BOWL))) return null;
		// Nothing is removed until the caller runs commit.
		return new Reserved(found.copyWithCount(count), plan::commit);
	}
}

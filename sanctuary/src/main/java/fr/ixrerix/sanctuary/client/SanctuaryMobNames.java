/*
 * Gives mobs a generated display name on the client while the player's crosshair is on them.
 * shouldDisplay gates on the progression client state, the targeted entity and the absence of a
 * custom name. generate picks a themed list by the entity's class and merges in any per-type names
 * from the names config. pick then hashes the entity's UUID, so one entity keeps the same name
 * every time. name wraps the result in a text component, and only Endermen get the alternate font.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.progression.MobNamesConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.EntityHitResult;

public final class SanctuaryMobNames {
	/**
	 * Font resource "alt" in the default namespace, applied in name only when the entity is an
	 * Enderman.
	 */
	private static final FontDescription ENDER_FONT = new FontDescription.Resource(Identifier.withDefaultNamespace("alt"));
	/**
	 * Entry order matters in every list below: pick indexes by hash modulo length, so reordering,
	 * adding or removing entries changes the names already shown for existing entities.
	 */
	private static final String[] HUMANS = {"Patrick", "Henri", "Hervé", "Monique", "Gérard", "Jacqueline", "Bernard", "Josiane", "Raymond", "Colette", "Norbert", "Mireille", "Didier", "Chantal", "Marcel", "Brigitte", "Jean-Michel", "Françoise", "Pascal", "Sylvie", "René", "Martine", "Gilbert", "Odette"};
	private static final String[] ZOMBIE_GAMERTAGS = {"xXDarkSasuke69Xx", "xXSniperDu59Xx", "OoKilleur93oO", "iTzKevin360", "xXNoScope420Xx", "DarkKiller2009", "LeBGduMinecraft26", "xXShadowNinja76Xx", "MLGRaptor67", "FazeKevinDu13", "QuickScope360", "NarutoPro59", "xXGhostRider666Xx", "TheDarkCreeper42", "L3G3NDKILL3R", "xXEnderBoss77Xx", "SkyZzOfficiel62", "xXPikaKiller25Xx", "DarkAngel666", "iiTzWarrior360ii", "xXDragonFeu974Xx", "ProGamerDu59", "xXHeadShot360Xx", "BoGoss2008", "RoiDuNoScope93", "xXDeathNinja13Xx", "TeamDark59", "KevinLeBoss360"};
	private static final String[] ENDER = {"Xyr-9", "Vaeluun", "Orryx", "Nhal", "Zyphra", "Qor'eth", "Uulma", "Thess-7", "Ixxa", "Vhoor", "Aen-Null", "Kryss", "Omnû", "Yl'zar", "Nexil", "Rhaum"};
	private static final String[] CREEPERS = {"Sssimon", "Sacha", "Serge", "Suzanne", "Sylvain", "Sébastien", "Solange", "Sssamuel", "Sophie", "Stéphane", "Sandrine", "Sssacha", "Sidonie", "Saïd", "Soren", "Sssylvie"};
	private static final String[] SKELETONS = {"Bim Bim Boum Bap", "Tchak Poum", "Boum Tss", "Clac Takatak", "Poum Paf", "Ding Dang Dong", "Bap Bap Tss", "Toum Tchak", "Clic Clac Boum", "Pam Padam"};
	private static final String[] DOGS = {"Ouaf", "Ouafou", "Ouafette", "Wouf", "Woufi", "Ouaf-Ouaf", "Wafred", "Ouafine", "Woufbert", "Ouafonso", "Wouafine", "Ouafgang"};
	private static final String[] CATS = {"Miaou", "Miaousette", "Miaou-Miaou", "Miaouchka", "Miaourice", "Miaouline", "Miaouss", "Miaoulbert", "Miaoumi", "Miaoutricia", "Miaoufred", "Miaouzart"};
	private static final String[] AQUATIC = {"Glouglou", "Bubulle", "Mouillé", "Splash", "Flotte-Flotte", "Capitaine Plouf", "Gouttelette", "Nageoire", "Gargouille", "Plic Ploc", "Trempette", "Bernique"};
	private static final String[] ANIMALS = {"Croquette", "Pantoufle", "Biscotte", "Moustache", "Pistache", "Chaussette", "Patate", "Nougat", "Gribouille", "Cornichon", "Pompon", "Turbo", "Micheline", "Ravioli"};
	private static final String[] MONSTERS = {"Grincheux", "Mordicus", "Croque-Mitaine", "Gronchon", "Baveux", "Mauvais Mardi", "Gérald de la Nuit", "Pouic Sombre", "Truc Qui Rôde", "Jean-Méchant", "La Chose", "Bernard Noir"};
	private static final String[] ODDITIES = {"Machin", "Bidule", "Trucmuche", "Pouet", "Roger Roger", "Bizarre", "Patapouf", "Gizmo"};

	private SanctuaryMobNames() {
	}

	/**
	 * All conditions must hold, and hasCustomName makes a name the player gave take precedence.
	 * Non-Mob entities, such as item frames, never get a generated name.
	 */
	public static boolean shouldDisplay(Entity entity) {
		return ProgressionClient.active() && ProgressionClient.progress.names() && ProgressionClient.names.enabled()
				&& isTargeted(entity) && entity instanceof Mob && !entity.hasCustomName();
	}

	public static boolean isTargeted(Entity entity) {
		// A null or block hit result fails the instanceof test. The comparison is by reference, so
		// only this exact entity instance counts as targeted.
		return Minecraft.getInstance().hitResult instanceof EntityHitResult hit && hit.getEntity() == entity;
	}

	/**
	 * Returns null when the name should not be shown or when a config entry leaves no names, so
	 * callers must handle null.
	 */
	public static Component name(Entity entity) {
		if (!shouldDisplay(entity)) return null;
		String generated = generate(entity);
		if (generated == null) return null;
		MutableComponent name = Component.literal(generated);
		return entity instanceof Enderman
				? name.withStyle((UnaryOperator<Style>) style -> style.withFont(ENDER_FONT))
				: name;
	}

	static String generate(Entity entity) {
		// The first matching case wins. Cow, Pig, Sheep and Chicken sit before the broader Animal
		// case because Java rejects a case that an earlier pattern dominates. Any entity that
		// matches none of these falls back to ODDITIES.
		String[] family = switch (entity) {
			case Zombie ignored -> ZOMBIE_GAMERTAGS;
			case Enderman ignored -> ENDER;
			case Creeper ignored -> CREEPERS;
			case AbstractSkeleton ignored -> SKELETONS;
			case Wolf ignored -> DOGS;
			case Cat ignored -> CATS;
			case Villager ignored -> HUMANS;
			case Cow ignored -> HUMANS; case Pig ignored -> HUMANS;
			case Sheep ignored -> HUMANS; case Chicken ignored -> HUMANS;
			case WaterAnimal ignored -> AQUATIC;
			case Animal ignored -> ANIMALS;
			case Monster ignored -> MONSTERS;
			default -> ODDITIES;
		};
		// The lookup key is the entity type's registry id as a string, for example
		// "minecraft:cow". With no entry, the built-in family is used unchanged.
		MobNamesConfig.Entry custom = ProgressionClient.names.types().get(
				BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
		if (custom != null) {
			ArrayList<String> values = new ArrayList<>();
			// The defaults come first, so with includeDefaults the built-in names keep their
			// positions and the custom names follow them.
			if (custom.includeDefaults()) values.addAll(Arrays.asList(family));
			values.addAll(custom.names());
			// An entry that excludes the defaults and lists no names suppresses the name entirely,
			// and returning early also keeps pick from taking a modulo by zero.
			if (values.isEmpty()) return null;
			// distinct keeps the first occurrence of each name, so a name repeated in the config
			// or the defaults does not gain extra weight in pick.
			family = values.stream().distinct().toArray(String[]::new);
		}
		return pick(family, entity.getUUID());
	}

	/**
	 * Null-safe, and true for Zombie and every subclass, which matches the Zombie case in
	 * generate.
	 */
	static boolean usesZombieGamertags(Class<?> entityClass) {
		return entityClass != null && Zombie.class.isAssignableFrom(entityClass);
	}

	/**
	 * Gives the same name that generate gives a zombie with this UUID when no config entry exists
	 * for its type.
	 */
	static String zombieName(UUID uuid) {
		return pick(ZOMBIE_GAMERTAGS, uuid);
	}

	// Stable per-entity choice: mixes the UUID bits with a SplitMix64-style finalizer.
	private static String pick(String[] values, UUID uuid) {
		// Rotating the low half before the XOR lets both halves of the UUID affect every bit of
		// the seed.
		long mixed = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 23);
		mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
		mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
		mixed ^= mixed >>> 31;
		// floorMod keeps the index in [0, length) even when mixed is negative, for example
		// floorMod(-3, 16) = 13. values must be non-empty.
		return values[Math.floorMod(mixed, values.length)];
	}
}

/*
 * Hooks into JEI and hides items, other ingredients and recipes the player has not learned,
 * unhiding them as knowledge grows. When the runtime appears, it snapshots every item stack, every
 * other ingredient type's values and every category's recipes, including hidden ones, into static
 * lists. Each apply call then compares current visibility with identity sets of what it has
 * already hidden. Only the changes are sent to JEI. It also keeps JEI's overlay clear of the
 * multiblock screen's extra areas and exposes recipe bodies by id.
 */
package fr.ixrerix.sanctuary.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.fabric.ingredients.fluids.IJeiFluidIngredient;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/**
 * JEI integration: items, ingredients and recipes are hidden until the
 * client's knowledge snapshot covers them.
 */
public final class SanctuaryJeiPlugin implements IModPlugin {
	/**
	 * Null outside JEI's availability; apply and open return early while it is null.
	 */
	private static IJeiRuntime runtime;
	/**
	 * Fixed snapshot of stacks taken at runtime start; the hide and show calls pass these exact
	 * instances back to JEI.
	 */
	private static List<ItemStack> items = List.of();
	/**
	 * Registry-key strings of items made by known recipes, rebuilt on every apply.
	 */
	private static final Set<String> blueprintOutputs = new HashSet<>();
	// Recipe bodies by id, captured from the recipe holders JEI lists.
	private static final Map<Identifier, Recipe<?>> recipeDetails = new HashMap<>();
	/**
	 * Holds the snapshot stacks currently removed from JEI, compared by reference.
	 */
	private static final Set<ItemStack> hiddenItems =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private static final List<Group<?>> groups = new ArrayList<>();
	private static final List<OtherIngredients<?>> otherIngredients = new ArrayList<>();

	@Override
	public Identifier getPluginUid() {
		return Identifier.fromNamespaceAndPath("sanctuary", "recipes");
	}

	@Override
	public void registerGuiHandlers(IGuiHandlerRegistration registration) {
		// JEI keeps its overlay out of the rectangles the multiblock screen reports.
		registration.addGuiContainerHandler(MultiblockScreen.class, new IGuiContainerHandler<>() {
			@Override
			public List<Rect2i> getGuiExtraAreas(MultiblockScreen screen) {
				return screen.extraAreas();
			}
		});
	}

	@Override
	public void onRuntimeAvailable(IJeiRuntime r) {
		runtime = r;
		items = List.copyOf(r.getIngredientManager().getAllItemStacks());
		// All tracking from a previous runtime is dropped so the first apply below rebuilds the
		// hidden sets against this runtime.
		hiddenItems.clear();
		groups.clear();
		otherIngredients.clear();
		recipeDetails.clear();
		blueprintOutputs.clear();
		// includeHidden makes sure recipes and categories already hidden are still captured, so
		// they can be unhidden later.
		for (IRecipeCategory<?> cat :
				r.getRecipeManager().createRecipeCategoryLookup().includeHidden().get().toList()) {
			capture(cat);
		}
		// Item stacks are handled separately; every other ingredient type is tracked here.
		for (IIngredientType<?> type :
				r.getIngredientManager().getRegisteredIngredientTypes()) {
			if (type != VanillaTypes.ITEM_STACK) {
				captureIngredients(type);
			}
		}
		// With all hidden sets empty, this first pass removes every entry that is not currently
		// visible.
		apply();
	}

	private static <T> void capture(IRecipeCategory<T> category) {
		List<T> recipeList = runtime.getRecipeManager()
				.createRecipeLookup(category.getRecipeType()).includeHidden().get().toList();
		groups.add(new Group<>(category, recipeList));
		// Index the recipe bodies by id (first category wins).
		for (T recipe : recipeList) {
			if (recipe instanceof RecipeHolder<?> holder) {
				Identifier id = category.getIdentifier(recipe);
				if (id != null) {
					// putIfAbsent keeps the body from whichever category lists an id first.
					recipeDetails.putIfAbsent(id, holder.value());
				}
			}
		}
	}

	/** The captured recipe body by id, empty when none was captured. */
	public static Optional<Recipe<?>> recipe(Identifier id) {
		return Optional.ofNullable(recipeDetails.get(id));
	}

	@Override
	public void onRuntimeUnavailable() {
		runtime = null;
		items = List.of();
		hiddenItems.clear();
		groups.clear();
		otherIngredients.clear();
		recipeDetails.clear();
		blueprintOutputs.clear();
	}

	/** JEI runtime, or null while unavailable. */
	public static IJeiRuntime runtime() {
		return runtime;
	}

	/**
	 * True when recipe data is ready and valid and either the restriction is inactive or the
	 * player is an operator; everything then counts as known.
	 */
	private static boolean all() {
		return RecipeClient.ready && !RecipeClient.invalid
				&& (!RecipeClient.active || RecipeClient.operator);
	}

	public static boolean knows(ItemStack stack) {
		// Precedence reads all() || (knowledge != null && (in learned items || in blueprint
		// outputs)); e.g. an item never learned but made by a known recipe counts as known.
		return all() || RecipeClient.knowledge != null && (RecipeClient.knowledge.items
				.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
				|| blueprintOutputs.contains(
				BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
	}

	public static boolean visible(IRecipeCategory category, Object recipe) {
		// When recipes are not allowed, nothing is visible, even under full access.
		if (!RecipeClient.allowed()) {
			return false;
		}
		Identifier id = category.getIdentifier(recipe);
		boolean learned = all()
				|| id != null && RecipeClient.knowledge != null
				&& RecipeClient.knowledge.recipes.contains(id.toString());
		if (learned) {
			return true;
		}
		// Info pages are shown once every item they describe is known.
		if (recipe instanceof IJeiIngredientInfoRecipe info) {
			// An info page with no ingredients stays hidden; one describing two items with one
			// unknown also stays hidden, and a non-item ingredient yields an empty Optional and so
			// counts as unknown.
			return !info.getIngredients().isEmpty()
					&& info.getIngredients().stream().allMatch(ingredient -> ingredient
					.getIngredient(VanillaTypes.ITEM_STACK).map(SanctuaryJeiPlugin::knows)
					.orElse(false));
		}
		return false;
	}

	private static <T> void captureIngredients(IIngredientType<T> type) {
		otherIngredients.add(new OtherIngredients<>(type,
				List.copyOf(runtime.getIngredientManager().getAllIngredients(type))));
	}

	// Non-item ingredients of one type; the hidden set holds object identities, like `Group`.
	private static final class OtherIngredients<T> {
		final IIngredientType<T> type;
		final List<T> values;
		final Set<T> hidden = Collections.newSetFromMap(new IdentityHashMap<>());

		OtherIngredients(IIngredientType<T> type, List<T> values) {
			this.type = type;
			this.values = values;
		}

		void apply() {
			List<T> hide = new ArrayList<>();
			List<T> show = new ArrayList<>();
			for (T ingredient : values) {
				// A fluid is visible when its bucket is known; other ingredients only when everything is.
				boolean visible = RecipeClient.allowed() && (all() || (ingredient
						instanceof IJeiFluidIngredient fluid
						&& fluid.getFluidVariant().getFluid().getBucket() != Items.AIR
						&& knows(new ItemStack(fluid.getFluidVariant().getFluid().getBucket()))));
				// hidden.add is true only for an ingredient not yet hidden, so each is removed
				// from JEI once; hidden.remove is true only for one this code hid, so only those
				// are added back.
				if (!visible && hidden.add(ingredient)) {
					hide.add(ingredient);
				} else if (visible && hidden.remove(ingredient)) {
					show.add(ingredient);
				}
			}
			// Empty batches are skipped so JEI is only called when something changed.
			if (!hide.isEmpty()) {
				runtime.getIngredientManager().removeIngredientsAtRuntime(type, hide);
			}
			if (!show.isEmpty()) {
				runtime.getIngredientManager().addIngredientsAtRuntime(type, show);
			}
		}
	}

	// Items produced by known recipes count as known too.
	private static void indexBlueprintOutputs() {
		// Cleared before the level check so outputs from an earlier snapshot do not linger when
		// there is no level or knowledge.
		blueprintOutputs.clear();
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || RecipeClient.knowledge == null) {
			return;
		}
		var context = SlotDisplayContext.fromLevel(minecraft.level);
		for (String id : RecipeClient.knowledge.recipes) {
			// An id that is malformed or was not captured gives null here and is skipped.
			Recipe<?> recipe = recipeDetails.get(Identifier.tryParse(id));
			if (recipe == null) {
				continue;
			}
			for (RecipeDisplay display : recipe.display()) {
				// Only the first stack the result display resolves to is counted, and empty
				// results are ignored.
				ItemStack result = display.result().resolveForFirstStack(context);
				if (!result.isEmpty()) {
					blueprintOutputs.add(
							BuiltInRegistries.ITEM.getKey(result.getItem()).toString());
				}
			}
		}
	}

	/** Hides or shows items, ingredients and recipes from the current knowledge snapshot. */
	public static void apply() {
		if (runtime == null) {
			return;
		}
		// Outputs are re-indexed first because knows() below consults them.
		indexBlueprintOutputs();
		boolean allowed = RecipeClient.allowed();
		List<ItemStack> hide = new ArrayList<>();
		List<ItemStack> show = new ArrayList<>();
		for (ItemStack stack : items) {
			boolean visible = allowed && knows(stack);
			// Same diffing as for other ingredients: an unknown stack is removed only once, and
			// only stacks this code removed are re-added.
			if (!visible && hiddenItems.add(stack)) {
				hide.add(stack);
			} else if (visible && hiddenItems.remove(stack)) {
				show.add(stack);
			}
		}
		IIngredientManager ingredientManager = runtime.getIngredientManager();
		if (!hide.isEmpty()) {
			ingredientManager.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, hide);
		}
		if (!show.isEmpty()) {
			ingredientManager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, show);
		}
		otherIngredients.forEach(OtherIngredients::apply);
		// Recipes go last; info-page visibility depends on item knowledge built from the same
		// blueprint outputs.
		groups.forEach(group -> group.apply(allowed));
	}

	private static final class Group<T> {
		final IRecipeCategory<T> category;
		final List<T> recipes;
		final Set<T> hidden = Collections.newSetFromMap(new IdentityHashMap<>());

		Group(IRecipeCategory<T> category, List<T> recipes) {
			this.category = category;
			this.recipes = recipes;
		}

		void apply(boolean allowed) {
			List<T> hide = new ArrayList<>();
			List<T> show = new ArrayList<>();
			for (T recipe : recipes) {
				// Visibility is recomputed per recipe, and the identity set decides whether JEI
				// needs a hide or unhide call.
				boolean visible = SanctuaryJeiPlugin.visible(category, recipe);
				if (!visible && hidden.add(recipe)) {
					hide.add(recipe);
				} else if (visible && hidden.remove(recipe)) {
					show.add(recipe);
				}
			}
			IRecipeManager manager = runtime.getRecipeManager();
			if (!hide.isEmpty()) {
				manager.hideRecipes(category.getRecipeType(), hide);
			}
			if (!show.isEmpty()) {
				manager.unhideRecipes(category.getRecipeType(), show);
			}
		}
	}

	/** Opens the JEI recipe view on all non-hidden categories. */
	public static void open() {
		if (runtime == null || !RecipeClient.allowed()) {
			return;
		}
		// The lookup omits includeHidden, so hidden categories are left out of the view.
		List<? extends IRecipeType<?>> shown = runtime.getRecipeManager()
				.createRecipeCategoryLookup().get()
				.map(IRecipeCategory::getRecipeType)
				.toList();
		if (!shown.isEmpty()) {
			// Copying into a new ArrayList turns the wildcard-typed list into the element type
			// showTypes accepts.
			runtime.getRecipesGui().showTypes(new ArrayList<>(shown));
		}
	}
}

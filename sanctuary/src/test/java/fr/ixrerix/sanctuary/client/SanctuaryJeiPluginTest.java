/*
 * Checks that the JEI plugin hides recipes, ingredients and info pages the server's
 * recipe-knowledge snapshot does not cover. snapshot builds one JSON document and delivers it as
 * two chunk payloads sharing a revision, so the client must join the parts before parsing.
 * CATEGORY turns a recipe given as a string into the Identifier that visible checks against the
 * known recipe list, and info builds an ingredient-info page from stacks. Later revisions move
 * through an unbought catalogue, an operator's view and a broken document.
 */
package fr.ixrerix.sanctuary.client;

import static fr.ixrerix.sanctuary.client.ClientFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.recipes.RecipePayloads;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;
import mezz.jei.api.sanctuary.CatalogueAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The JEI plugin shows only the items and recipes the server's recipe-knowledge snapshot covers. */
class SanctuaryJeiPluginTest {
    /** A JEI category whose recipes are their own ids. */
    private static final IRecipeCategory<Object> CATEGORY = new IRecipeCategory<>() {
        public IRecipeType<Object> getRecipeType() { return null; }
        // Any recipe that is not a string has no identifier.
        public Identifier getIdentifier(Object recipe) { return recipe instanceof String id ? Identifier.parse(id) : null; }
    };

    private static IJeiIngredientInfoRecipe info(ItemStack... stacks) {
        List<ITypedIngredient<?>> ingredients = java.util.Arrays.stream(stacks).<ITypedIngredient<?>>map(stack -> new ITypedIngredient<ItemStack>() {
            public IIngredientType<ItemStack> getType() { return VanillaTypes.ITEM_STACK; }
            public ItemStack getIngredient() { return stack; }
        }).toList();
        // The info page is a lambda over the prepared list, since that one method is all the page
        // needs here.
        return () -> ingredients;
    }

    /** Sends the snapshot in two parts, as the server splits long ones. */
    private static void snapshot(int revision, boolean operator, int paid) {
        // When paid is 0, purchasedAt is 0 too, which the test expects to read as an unbought
        // catalogue; the known lists hold only apple as an item and bread as a recipe.
        String json = "{\"active\":true,\"invalid\":false,\"operatorAllowed\":true,\"operator\":" + operator + ",\"xp\":0,"
                + "\"knowledge\":{\"schema\":1,\"paid\":" + paid + ",\"purchasedAt\":" + (paid == 0 ? 0 : 1)
                + ",\"items\":[\"minecraft:apple\"],\"recipes\":[\"minecraft:bread\"],\"collections\":[]}}";
        // Part 0 of 2 carries the first 40 characters and part 1 the rest; the shared revision
        // ties them together.
        receive(RecipePayloads.Snapshot.TYPE, new RecipePayloads.Snapshot(revision, 0, 2, json.substring(0, 40)));
        receive(RecipePayloads.Snapshot.TYPE, new RecipePayloads.Snapshot(revision, 1, 2, json.substring(40)));
    }

    @BeforeAll
    static void startClient() { start(); }

    @AfterEach
    void disconnect() { leave(); }

    @Test
    void onlyKnownRecipesItemsAndInfoPagesStayVisible() {
        join(ProgressRecord.INITIAL);
        // Before any snapshot arrives, even a known recipe is hidden.
        assertFalse(SanctuaryJeiPlugin.visible(CATEGORY, "minecraft:bread"), "no snapshot yet");
        snapshot(1, false, 4);
        assertTrue(SanctuaryJeiPlugin.visible(CATEGORY, "minecraft:bread"));
        assertFalse(SanctuaryJeiPlugin.visible(CATEGORY, "minecraft:cake"));
        assertTrue(CatalogueAccess.ingredient.test(new ItemStack(Items.APPLE)), "the filter hook JEI calls");
        assertFalse(CatalogueAccess.ingredient.test(new ItemStack(Items.EMERALD)));
        // An info page shows only when every stack on it is known: apple alone passes, apple with
        // emerald fails, and an empty page fails as well.
        assertTrue(SanctuaryJeiPlugin.visible(CATEGORY, info(new ItemStack(Items.APPLE))));
        assertFalse(SanctuaryJeiPlugin.visible(CATEGORY, info(new ItemStack(Items.APPLE), new ItemStack(Items.EMERALD))));
        assertFalse(SanctuaryJeiPlugin.visible(CATEGORY, info()), "an empty info page stays hidden");

        snapshot(2, false, 0);
        assertFalse(CatalogueAccess.allowed.getAsBoolean(), "the catalogue is not bought");
        assertFalse(SanctuaryJeiPlugin.visible(CATEGORY, "minecraft:bread"));
        // With operator set, unknown recipes show even though the catalogue is unbought.
        snapshot(3, true, 0);
        assertTrue(SanctuaryJeiPlugin.visible(CATEGORY, "minecraft:cake"), "operators see everything");

        // A single-part snapshot whose JSON lacks the knowledge block counts as broken and hides
        // the catalogue.
        receive(RecipePayloads.Snapshot.TYPE, new RecipePayloads.Snapshot(4, 0, 1, "{\"active\":true}"));
        assertFalse(CatalogueAccess.allowed.getAsBoolean(), "a broken snapshot hides the catalogue");
    }
}

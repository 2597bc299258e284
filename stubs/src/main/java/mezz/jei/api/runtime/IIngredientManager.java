// Stand-in for JEI's IIngredientManager: only what Sanctuary calls.
package mezz.jei.api.runtime;

import java.util.Collection;
import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

public interface IIngredientManager {
    Collection<ItemStack> getAllItemStacks();
    Collection<IIngredientType<?>> getRegisteredIngredientTypes();
    <V> Collection<V> getAllIngredients(IIngredientType<V> type);
    <V> void addIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients);
    <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients);
}

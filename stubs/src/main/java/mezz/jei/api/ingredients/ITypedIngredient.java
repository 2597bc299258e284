// Stand-in for the host's ITypedIngredient: only what Sanctuary calls.
package mezz.jei.api.ingredients;

import java.util.Optional;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();
    T getIngredient();
    /** The ingredient when it is of the given type. */
    @SuppressWarnings("unchecked") default <V> Optional<V> getIngredient(IIngredientType<V> type) { return getType() == type ? Optional.of((V) getIngredient()) : Optional.empty(); }
}

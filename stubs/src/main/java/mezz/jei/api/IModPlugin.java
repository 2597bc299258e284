// Stand-in for JEI's IModPlugin: only what Sanctuary calls.
package mezz.jei.api;

import net.minecraft.resources.Identifier;

public interface IModPlugin {
    Identifier getPluginUid();
    default void registerGuiHandlers(mezz.jei.api.registration.IGuiHandlerRegistration registration) { }
    default void onRuntimeAvailable(mezz.jei.api.runtime.IJeiRuntime runtime) { }
    default void onRuntimeUnavailable() { }
}

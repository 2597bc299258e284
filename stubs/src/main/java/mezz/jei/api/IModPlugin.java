// Stand-in for JEI's IModPlugin: only what Sanctuary calls.
package mezz.jei.api;

public interface IModPlugin {
}

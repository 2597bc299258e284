// Stand-in for JEI's VanillaTypes: only what Sanctuary calls.
package mezz.jei.api.constants;

public class VanillaTypes {
}

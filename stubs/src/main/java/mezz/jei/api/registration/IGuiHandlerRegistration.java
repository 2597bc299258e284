// Stand-in for JEI's IGuiHandlerRegistration: only what Sanctuary calls.
package mezz.jei.api.registration;

public class IGuiHandlerRegistration {
}

// Stand-in for JEI's IJeiRuntime: only what Sanctuary calls.
package mezz.jei.api.runtime;

public class IJeiRuntime {
}

// Stand-in for JEI's CatalogueAccess: only what Sanctuary calls.
package mezz.jei.api.sanctuary;

public class CatalogueAccess {
}

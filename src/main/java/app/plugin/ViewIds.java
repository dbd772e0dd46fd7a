/*
 * Holds two fixed int constants used as the main and secondary layout ids.
 */
package app.plugin;

public abstract class ViewIds {
    public static final int mainLayoutId = 2131296624;
    public static final int secondaryLayoutId = 2131296700;
}

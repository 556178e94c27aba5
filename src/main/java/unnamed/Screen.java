package unnamed;

/**
 * A module's screens, as Navigator opens them.
 */
public interface Screen {
    /**
     * The module code, which the screens pass back to Navigator when they leave or save.
     */
    void setModule(byte module);

    /**
     * Opens the module's editor; payload is the extra of the last upload, or null.
     */
    void openEditor(byte[] payload);

    /**
     * Opens the module's own options.
     */
    void openOptions();
}

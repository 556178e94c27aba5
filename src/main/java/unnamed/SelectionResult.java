/*
 * Holds one outcome of UiController.processEvent, where -1 or null marks a part that was not set.
 */
package unnamed;

public final class SelectionResult {
    public short selectedIndex;
    public short selectedKey;
    public short[] selectedKeys;
    public short commandKey;
    public int selectedItemKey;
    
    public SelectionResult() {
        this.selectedIndex = -1;
        this.selectedKey = -1;
        this.selectedKeys = null;
        this.commandKey = -1;
        this.selectedItemKey = -1;
    }
}

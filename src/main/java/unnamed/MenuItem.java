/*
 * Holds one item's id, data, state and text, and records whether state or text changed since
 * consumeChanged was last called; each new item draws a per-id sequence number from storage.
 */
package unnamed;

/**
 * An item with an id, a state and text; tracks whether it has changed.
 */
public final class MenuItem {

	public short itemId;
	byte[] data = null;
	public byte state = -1;
	int slot = -1;
	private boolean changed = false;
	public String text = null;

	/**
	 * Reads the counter stored at 4000 plus the id, saves it incremented and returns the value
	 * from before the increment.
	 */
	private synchronized int nextSlot() {
		int currentSlot = RecordStorage.getInt((short) (4000 + itemId));
		RecordStorage.saveInt((short) (4000 + itemId), currentSlot + 1);
		return currentSlot;
	}

	/**
	 * Mode 0 appends to the text, starting from empty; mode 1 replaces it; any other mode only
	 * marks the item changed. Each literal \N becomes a line break.
	 */
	public final void setText(byte mode, String value) {
		if (value == null) return;

		changed = true;
		String processed = Bytes.replaceAll(value, "\\N", " \n");

		if (mode == 0) {
			if (text == null) {
				text = "";
			}
			text = new StringBuffer().append(text).append(processed).toString();
		}

		if (mode == 1) {
			text = processed;
		}
	}

	public MenuItem(short itemId, byte[] data) {
		this.itemId = itemId;
		this.data = data;
		slot = nextSlot();
		state = 3;
	}

	public final String getLabel() {
		return FlowController.lookup(itemId, (byte) 1);
	}

	public final void setState(byte newState) {
		if (state != newState) changed = true;
		state = newState;
	}

	public final boolean consumeChanged() {
		boolean wasChanged = changed;
		changed = false;
		return wasChanged;
	}
}

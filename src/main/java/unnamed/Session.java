/*
 * Holds one session's raw data, its MenuItem list, a title and several flags. setState, setLevel
 * and updateItem raise dirty and changed only when a value actually differs, and consumeChanged
 * reads changed and clears it. nextToken and nextId hand out counters kept in RecordStorage slots
 * 27 and 150.
 */
package unnamed;

import java.util.Vector;

public final class Session
{
	public byte[] data;
	public byte mode, kind, state, level;
	int version, position;
	int size;
	public String title;
	String tag, label;
	public boolean dirty;
	boolean changed, hidden, enabled;
	public Vector items;
	Vector pending;
	int index;
	byte[] buffer;
	
	public Session()
	{
		// Sharing reset means new and reused sessions start alike, with kind, level, version and
		// position at -1.
		reset();
	}
	
	public final void reset()
	{
		data = null; kind = -1; items = null; pending = null;
		title = tag = label = null; position = -1;
		hidden = false; level = -1; version = -1; enabled = false;
		state = 0; dirty = changed = false;
	}
	
	public final String getLabel() { return label == null ? "" : label; }
	
	public final void setState(final byte state)
	{
		if (this.state != state) {
			this.dirty = changed = true;
			this.state = state;
			// Entering state 100 also forces level to 1.
			if (this.state == 100) this.level = 1;
		}
	}
	
	public final void setLevel(final byte level) { if (this.level != level) dirty = true; this.level = level; }
	
	public final void clearData()
	{
		data = null;
		if (items != null) {
			for (short i = 0; i < items.size(); ++i) {
				final MenuItem item = (MenuItem) items.elementAt(i);
				// Each item's data is cleared, but the items themselves are kept.
				item.data = null;
			}
		}
	}
	
	public final boolean consumeChanged()
	{
		final boolean t = changed;
		changed = false;
		return t;
	}
	
	public final void updateItem(final short idx, final byte state, final byte type, final String text)
	{
		if (items != null) {
			short i = 0;
			while (i < items.size() && idx != ((MenuItem) items.elementAt(i)).itemId) i++;
	
			if (i < items.size()) {
				final MenuItem item = (MenuItem) items.elementAt(i);
				if (item.state != state) {
					item.setState(state);
					// Only a state change marks the session changed; the text is set either way.
					this.changed = true;
				}
				item.setText(type, text);
			}
		}
	}
	
	public final MenuItem findItem(final short idx)
	{
		if (items != null) {
			short i = 0;
			while (i < items.size() && idx != ((MenuItem) items.elementAt(i)).itemId) i++;
	
			if (i < items.size()) {
				final MenuItem item = (MenuItem) items.elementAt(i);
				return item;
			}
		}
		
		return null;
	}
	
	synchronized int nextToken()
	{
		// Read, increment and save happen under this instance's lock, so concurrent callers on it
		// never get the same value.
		final int token = RecordStorage.getInt((short) 27);
		RecordStorage.saveInt((short) 27, token + 1);
		return token;
	}
	
	synchronized int nextId()
	{
		final int tag = RecordStorage.getInt((short) 150);
		RecordStorage.saveInt((short) 150, tag + 1);
		return tag;
	}
}

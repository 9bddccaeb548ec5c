package lib;

import java.util.Vector;

/**
 * Stand-in for the packaging tool's class registry: it keeps the class ids in the order they
 * registered, and resets the static state of each class through its subclass's id switch.
 */
public abstract class Stack {
	private final Vector ids;

	public Stack(Vector ids) {
		this.ids = ids;
	}

	public abstract void cinitclones(int classid);

	public abstract void clears(int classid);

	/** Resets every registered class in the order they registered: each is cleared, then set up again. */
	public final void reset() {
		for (int i = 0; i < ids.size(); i++) {
			int id = ((Integer) ids.elementAt(i)).intValue();
			clears(id);
			cinitclones(id);
		}
	}
}

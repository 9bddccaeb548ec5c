package app.archive;

import java.util.Vector;

/**
 * Records the class ids of this package's classes in the order they register.
 */
public final class Static {
	static private Vector staticvector = new Vector();

	static public void regClass(int classID) {
		staticvector.addElement(new Integer(classID));
	}
}

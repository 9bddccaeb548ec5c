package f;

import java.util.Vector;

import f.unifm.ResetRMS;
import lib.Stack;

/**
 * Records the class ids of this package's classes in the order they register.
 */
public final class Static extends Stack {
	static private Vector staticvector = new Vector();

	static public void regClass(int classID) {
		staticvector.addElement(new Integer(classID));
	}

	public Static() {
		super(staticvector);
	}

	final public void cinitclones(int classid) {
		switch (classid) {
			case 3: ResetRMS.cinitclone(); break;
		}
	}

	final public void clears(int classid) {
		switch (classid) {
			case 3: ResetRMS.clears(); break;
		}
	}
}

package lib;

/**
 * Stand-in for the packaging tool's List: the MIDP List.
 */
public class List extends javax.microedition.lcdui.List {
	public List(String title, int listType) {
		super(title, listType);
	}
}

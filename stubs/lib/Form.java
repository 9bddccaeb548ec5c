package lib;

/**
 * Stand-in for the packaging tool's Form: the MIDP Form.
 */
public class Form extends javax.microedition.lcdui.Form {
	public Form(String title) {
		super(title);
	}
}

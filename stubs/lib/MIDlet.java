package lib;

/**
 * Stand-in for the MIDlet base of the packaging tool's runtime: a plain MIDP MIDlet.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}

package unnamed;

import java.util.Vector;

/**
 * The tabs. Each slot holds a tab first and then the tabs opened over it.
 */
public final class TabManager {
    public static Vector[] tabs;
    public static int current;

    /** Starts with one tab for each of App.tabPaths. */
    public static void open() {
        tabs = new Vector[App.tabPaths.length];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new Vector(1);
            tabs[i].addElement(new Tab((byte) i));
        }
        current = 0;
    }

    /** The tab at depth (1 is the slot's own tab) of slot. */
    public static Tab tabAt(int depth, int slot) {
        return (Tab) tabs[slot].elementAt(depth - 1);
    }

    public static Tab get(int slot) {
        return tabAt(1, slot);
    }

    /** The first tab of the given kind, or null. */
    public static Tab find(int kind) {
        for (int i = 0; i < tabs.length; i++) {
            for (int k = 0; k < tabs[i].size(); k++) {
                if (((Tab) tabs[i].elementAt(k)).kind == kind) {
                    return (Tab) tabs[i].elementAt(k);
                }
            }
        }
        return null;
    }

    /** Hands event to the current tab. */
    public static void post(int event) {
        get(current).event(event);
    }

    /** A tab other than except whose page is being edited, or null. */
    public static Tab editorTab(Tab except) {
        return MainScreen.instance.editingTab(except);
    }
}

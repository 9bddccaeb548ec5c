/*
 * Hands out an array's items front to back as an Enumeration, treating a null array as empty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array in order.
 */
public final class ArrayEnumeration implements Enumeration {
	private final Object[] items;
	private int index;

	public ArrayEnumeration(Object[] items) {
		this.items = items;
	}

	public final boolean hasMoreElements() {
		// With a null array this is false, so nextElement throws NoSuchElementException rather
		// than failing on the null.
		return items != null && index < items.length;
	}

	public final Object nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return items[index++];
	}
}

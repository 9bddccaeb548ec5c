package lib;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the packaging tool's Connector: MIDP's Connector.open, with the IOException passed
 * on unchecked, as the callers declare none.
 */
public final class Connector {
	public static Connection open(String name, int mode) {
		try {
			return javax.microedition.io.Connector.open(name, mode);
		} catch (IOException e) {
			throw Connector.<RuntimeException>sneakyThrow(e);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

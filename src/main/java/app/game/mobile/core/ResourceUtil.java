package app.game.mobile.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ResourceUtil {

	static final Random random = new Random();

	/**
	 * Reads the first size bytes of the resource at path, looked up through the owner's class.
	 */
	public static byte[] load(Object owner, String path, int size) throws IOException {
		InputStream in = owner.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no resource " + path);
		}
		byte[] data = new byte[size];
		int read = 0;
		while (read < size) {
			int n = in.read(data, read, size - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		in.close();
		return data;
	}

	/**
	 * A random int from 0 to n-1.
	 */
	public static int nextInt(int n) {
		return random.nextInt(n);
	}
}

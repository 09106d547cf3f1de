/*
 * Sends a single-byte write, a whole-array write and an offset write through MultiOutputStream
 * into two recording streams. It then checks that each stream got the same bytes and exactly one
 * flush and one close.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MultiOutputStreamTest {

	/**
	 * flush and close only count calls; toString still returns every byte written.
	 */
	static class Recording extends ByteArrayOutputStream {
		int flushes, closes;

		public void flush() {
			flushes++;
		}

		public void close() {
			closes++;
		}
	}

	@Test
	public void writesFlushesAndClosesEveryStream() throws Exception {
		Recording a = new Recording(), b = new Recording();
		MultiOutputStream tee = new MultiOutputStream(a, b);
		tee.write('x');
		tee.write("yz".getBytes());
		// Offset 1 and length 3 select "abc" from "-abc-".
		tee.write("-abc-".getBytes(), 1, 3);
		tee.flush();
		tee.close();
		for (Recording r : new Recording[] { a, b }) {
			assertEquals("xyzabc", r.toString());
			assertEquals(1, r.flushes);
			assertEquals(1, r.closes);
		}
	}
}

/*
 * Feeds six spans to the elapsedTime methods of Replication, DomainStructure and ConnectionThread
 * and compares only their digits, so unit labels may differ while the figures must agree.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The three duration formatters at each unit boundary print the same figures. */
public class ElapsedTimeTest {

	/**
	 * 90061001 ms is one day, one hour, one minute, one second and one millisecond, hence "1 1 1 1
	 * 1".
	 */
	private static final long[] SPANS = { 999, 1000, 60000, 3600000, 86400000, 90061001 };
	private static final String[] FIGURES = { "999", "1 0", "1 0 0", "1 0 0 0", "1 0 0 0 0", "1 1 1 1 1" };

	private static String figures(String formatted) {
		return formatted.replaceAll("[^0-9 ]", "").trim().replaceAll(" +", " ");
	}

	@Test
	public void formattersAgreeAtUnitBoundaries() {
		for (int i = 0; i < SPANS.length; i++) {
			assertEquals(FIGURES[i], figures(Replication.elapsedTime(0, SPANS[i])));
			assertEquals(FIGURES[i], figures(DomainStructure.elapsedTime(0, SPANS[i])));
			assertEquals(FIGURES[i], figures(ConnectionThread.elapsedTime(0, SPANS[i])));
		}
		assertEquals("1 Min 0 Sec 0 ms ", DomainStructure.elapsedTime(0, 60000));
	}
}

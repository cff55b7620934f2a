/*
 * Checks Optimization.correlation on four values of org read from index 1, so the leading 50 is
 * skipped, giving 1, -1 and 0.
 */
package learn;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptimizationTest {

	@Test
	public void correlationIsThePearsonCoefficientFromTheStartIndex() {
		double[] org = {50, 1, 2, 3, 4};
		assertEquals(1, Optimization.correlation(org, 1, new double[] {10, 20, 30, 40}, 4), 1e-9);
		assertEquals(-1, Optimization.correlation(org, 1, new double[] {4, 3, 2, 1}, 4), 1e-9);
		assertEquals(0, Optimization.correlation(org, 1, new double[] {1, -1, -1, 1}, 4), 1e-9);
	}
}

/*
 * Checks the qTA contour's state: at zero elapsed time it returns the given pitch and derivatives,
 * later it settles onto the target line, and a model started from another's final state continues
 * its curve.
 */
package learn;

import static org.junit.Assert.*;

import org.junit.Test;

public class QTAModelTest {

	private static final double EPS = 1e-9;
	
	private static void assertState(double f0, double df0, double ddf0, QTAModel model, double eps) {
		assertEquals(f0, model.getFinalF0(), eps);
		assertEquals(df0, model.getFinalDF0(), eps);
		assertEquals(ddf0, model.getFinalDDF0(), eps);
	}
	
	@Test
	public void contourStartsFromTheInitialStateAndEndsOnTheTarget() {
		QTAModel model = new QTAModel(40, 10, 90, 95, -20, 300);
		//time is measured from t[offset]
		assertEquals(95, model.getF0(new double[] {9, 1.0}, 1, 1)[0], EPS);
		assertState(95, -20, 300, model, EPS);
		
		model.getF0(new double[] {0, 2.0}, 0, 2);
		// At t = 2, exp(-80) is negligible: pitch 10*2+90 = 110, slope 10, curvature 0.
		assertState(10*2.0+90, 10, 0, model, 1e-6);
	}
	
	@Test
	public void finalStateContinuesTheContour() {
		double[] t = {0, 0.05, 0.1, 0.15, 0.2};
		double[] whole = new QTAModel(30, -15, 88, 92, 25, -400).getF0(t, 0, 5);
		
		//the second half, started from the first half's final state toward the same target line
		QTAModel first = new QTAModel(30, -15, 88, 92, 25, -400);
		first.getF0(t, 0, 3);
		// Time restarts at t[2] = 0.1, so the target height moves to 88 + (-15)(0.1) = 86.5.
		QTAModel second = new QTAModel(30, -15, 88 - 15*0.1, first.getFinalF0(), first.getFinalDF0(), first.getFinalDDF0());
		double[] rest = second.getF0(t, 2, 3);
		for (int i = 0; i<3; i++)
			assertEquals(whole[2+i], rest[i], EPS);
	}
	
	@Test
	public void gapHandsOnTheSameFinalStateWhateverItsNumberOfPoints() {
		QTAModel model = new QTAModel(25, 5, 93, 90, 10, 50);
		model.getF0(new double[] {0, 0.06}, 0, 2);
		double f0 = model.getFinalF0(), df0 = model.getFinalDF0(), ddf0 = model.getFinalDDF0();
		// For n = 0 nothing is evaluated and for n = 1 only t = 0, yet t_final is always 0.06.
		for (int n : new int[] {0, 1, 7}) {
			assertEquals(n, model.getF0(0.06, n).length);
			assertState(f0, df0, ddf0, model, EPS);
		}
	}
}

package learn;

//quantitative Target Approximation (qTA) model: pitch (st) approaching the target line x(t) = m*t + b
public class QTAModel {

	private double m;	//slope of the target (st/s)
	private double b;	//height of the target at t = 0 (st)
	private double r;	//rate of approach (1/s)
	private double c1, c2, c3;	//coefficients set by the initial state
	/**
	 * Until getF0 is called, the final state equals the initial state.
	 */
	private double t_final = 0;	//end of the stretch of the last getF0 call (s)

	public QTAModel(double r, double m, double b, double f0, double df0, double ddf0) {
		this.r = r;
		this.m = m;
		this.b = b;
		// These make f(0) = f0, f'(0) = df0 and f''(0) = ddf0.
		c1 = f0 - b;
		c2 = df0 + c1*r - m;
		c3 = (ddf0 + 2*c2*r - c1*r*r)/2;
	}
	
	//pitch at t[offset] .. t[offset+n-1], time measured from t[offset]
	public double[] getF0(double[] t, int offset, int n) {
		double[] f0 = new double[n];
		for (int i = 0; i<n; i++)
			f0[i] = f(t[offset+i] - t[offset]);
		// n must be at least 1; b is the target height at t[offset].
		t_final = t[offset+n-1] - t[offset];
		return f0;
	}
	
	//n values spread evenly over [0, duration]
	public double[] getF0(double duration, int n) {
		double[] f0 = new double[n];
		for (int i = 0; i<n; i++)
			f0[i] = f(duration*i/Math.max(n-1, 1));
		t_final = duration;
		return f0;
	}
	
	public double getFinalF0() {
		return f(t_final);
	}
	
	public double getFinalDF0() {
		double t = t_final;
		return m + ((c2 - r*c1) + (2*c3 - r*c2)*t - r*c3*t*t)*Math.exp(-r*t);
	}
	
	public double getFinalDDF0() {
		double t = t_final;
		return ((2*c3 - 2*r*c2 + r*r*c1) + (r*r*c2 - 4*r*c3)*t + r*r*c3*t*t)*Math.exp(-r*t);
	}
	
	private double f(double t) {
		return m*t + b + (c1 + c2*t + c3*t*t)*Math.exp(-r*t);
	}
}

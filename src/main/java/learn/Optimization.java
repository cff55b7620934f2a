/*
 * Fits three parameters m, b and r for every combination of annotated function values, so that
 * pitch curves synthesized with QTAModel match measured pitch, and reports progress and results in
 * a small Swing window. Sentences are listed in FileList.txt under the data path, and every error
 * evaluation rereads each sentence's .intervals, .actutimenormf0 and .annotation files, so each
 * trial parameter change costs a full pass over the data. initialize must run first: it allocates
 * the parameter arrays, sets f0_avg and the starting error, and builds the static window that
 * optimize, printSolution, setMaximumIterations, saveF0 and printAverageError write to. The search
 * changes one parameter of one combination at a time and keeps its previous value for rollback;
 * saveF0 should come after optimize and before printAverageError, since it derives the mean RMSE
 * from the sentence count left in nsentence.
 */
package learn;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Optimization {

	/**
	 * Mode codes passed to optimize; they also index method_name, so their values must stay 0, 1
	 * and 2 in this order.
	 */
	public static int GREEDY = 0;
	public static int SIMULATED_ANNEALING = 1;
	public static int SIMULATED_GREEDY = 2;
	/**
	 * Shared by all instances; it bounds the loop in optimize and sets the progress bar's maximum
	 * when the window is built, and setMaximumIterations changes it later.
	 */
	private static int MAX_ITERATION = 500;
	
	/**
	 * These ranges bound the random start values, clamp every change, and scale the step size:
	 * with learning_rate 0.01, m moves by at most 2, b by 0.6 and r by 1.
	 */
	private double m_MAX = 100; //maximum allowed parameter value for m
	private double m_MIN = -100; //minimum allowed paramete value for m
	private double b_MAX = 30;
	private double b_MIN = -30;
	private double r_MAX = 100;
	private double r_MIN = 0;
	/**
	 * Mean of the first pitch sample of each sentence, as 12·log2 of the file value; it is added
	 * to b to form the third QTAModel argument.
	 */
	private double f0_avg; //average pitch of data
	
	private int nsample;	//number of samples per syllables
	private int nfunction;	//number of functions
	private int ncombination; //number of functions combination
	private int nsentence;
	private double learning_rate; //limit of parameter modification as a fraction of the parameter range
	private double temperature; //simulated annealing
	private double reduction_factor; //factor to reduce temperature
	private FunctionInfo inf;
	/**
	 * Current parameters, indexed by combination index; the _prev arrays hold each value from
	 * before its latest change, so rejectSolution can restore it.
	 */
	private double[] m_res;
	private double[] b_res;
	private double[] r_res;
	private double[] m_prev;
	private double[] b_prev;
	private double[] r_prev;
	private Random rgen;
	/**
	 * E_res is the summed per-sentence RMSE of the current parameters; E_prev is its value before
	 * the latest single-parameter change.
	 */
	private double E_res;
	private double E_prev;
	/**
	 * Set only by saveF0 and printed by printAverageError, so it reads 0 until saveF0 has run.
	 */
	private double average_rmse;
	/**
	 * Static, so every instance shares the one window built by createAndShowGUI; these stay null
	 * until initialize has run.
	 */
	private static JProgressBar progressBar;
	private static JTextArea outputWindow;
	private static JFrame frame;
	private static JButton close_button;
	
	/**
	 * Indexed by the mode passed to optimize.
	 */
	private String[] method_name = {"Gradient Descent", "Simulated Annealing", "Simulated Greedy"};
	private double v_th = 0.15;
	private String path;
	
	/**
	 * Only copies settings; nothing is read from disk and no arrays exist until initialize is
	 * called. path gets a trailing slash so file names can be appended to it directly.
	 */
	public Optimization(FunctionInfo f, double lr, double initial_temp, double temp_factor) {
		inf = f;
		path = inf.data_path + "/";
		nsample = inf.npoints;
		nfunction = inf.ntiers;
		ncombination = inf.getNumberOfCombination();
		learning_rate = lr;
		temperature = initial_temp;
		reduction_factor = temp_factor;
	}
	
	/**
	 * Must be called once before optimize or any output method.
	 */
	public void initialize() {
		m_res = new double[ncombination];
		b_res = new double[ncombination];
		r_res = new double[ncombination];
		m_prev = new double[ncombination];
		b_prev = new double[ncombination];
		r_prev = new double[ncombination];
		rgen = new Random();
		// Seeded from the clock, so each run starts from different random parameters and follows a
		// different search.
		rgen.setSeed(System.currentTimeMillis());
		// Each parameter starts uniform in its allowed range, e.g. m = -100 + u·200 for u in
		// [0,1).
		for (int i = 0; i<ncombination; i++) {
			m_res[i] = m_MIN+rgen.nextDouble()*(m_MAX - m_MIN);
			b_res[i] = b_MIN+rgen.nextDouble()*(b_MAX - b_MIN);
			r_res[i] = r_MIN+rgen.nextDouble()*(r_MAX - r_MIN);
		}
		// The previous arrays start equal to the current ones, so they hold valid values from the
		// outset.
		System.arraycopy(m_res, 0, m_prev, 0, ncombination);
		System.arraycopy(b_res, 0, b_prev, 0, ncombination);
		System.arraycopy(r_res, 0, r_prev, 0, ncombination);
		// f0_avg must be set before the first error pass, because every synthesized target uses
		// it.
		calculateAverageF0();
		E_res = calculateError();
		
		//create swing components
		try {
			// invokeAndWait builds the window on the event dispatch thread and blocks until it is
			// done, so outputWindow and progressBar exist when optimize uses them.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createAndShowGUI();
				}
			});
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			frame.dispose();
		} catch (InvocationTargetException ie) {
			ie.printStackTrace();
		}
	}
	
	/**
	 * Resynthesizes every sentence with the current parameters, exactly as calculateError does,
	 * and returns the mean over sentences of the Pearson correlation between measured and
	 * synthesized pitch. It resets nsentence to the number of listed sentences; an empty list
	 * gives 0/0, which is NaN.
	 */
	public double calculateAverageCorrelation() {
		
		BufferedReader reader = null;
		BufferedReader intervalFile = null;
		BufferedReader f0data = null;
		BufferedReader annotFile = null;
		double corr_sum = 0;
		int npoint, nsyllable, ninterval, qindex, j, count, nsegments;
		double dx;
		double [] f0 = null;
		double [] f0syn = null;
		double [] t = null;
		String [] query = new String[nfunction];
		String fname, buff, label;
		String [] sbuff;
		int [] function_seq = null;
		double [] mx = null;
		double [] bx = null;
		double [] rx = null;
		boolean[] voiceless_initial = null;
		boolean voiceless_flag = false;
		QTAModel model = null;
		
		nsentence = 0;
		try {
			reader = new BufferedReader(new FileReader(path+"FileList.txt"));
			corr_sum = 0;
			while ((fname = reader.readLine()) != null) {
				// Each listed name must contain .wav or .WAV; the part before the last such
				// extension names the sentence's data files. With neither, both indexes are -1 and
				// substring throws.
				nsentence++;
				
				//strip off the file extension
				fname = fname.substring(0, Math.max(fname.lastIndexOf(".wav"), fname.lastIndexOf(".WAV")));
				
				//find out how many syllables there is 
				intervalFile = new BufferedReader(new FileReader(path+fname+".intervals"));
				// The first line of .intervals is a header; each following line holds one
				// function's value for one syllable, nfunction lines per syllable.
				intervalFile.readLine();
				ninterval = 0;
				while ((buff = intervalFile.readLine()) != null)
					ninterval ++;
				intervalFile.close();
				// Integer division: 12 data lines and 3 functions give 4 syllables, and any
				// remainder is dropped.
				nsyllable = ninterval/nfunction;
				
				//find the total number of data points
				f0data = new BufferedReader(new FileReader(path+fname+".actutimenormf0"));
				// The pitch file also has a header line, and the remaining line count must equal
				// nsample per syllable, e.g. 4 syllables at 30 samples need exactly 120 lines, or
				// the process exits.
				f0data.readLine();
				npoint = 0;
				while ((buff = f0data.readLine()) != null)
					npoint ++;
				f0data.close();
				if (nsample*nsyllable != npoint) {
					System.out.println("ERROR: the total number of samples mismatched");
					System.exit(1);
				}
				
				//find out which initial segment is voiceless
				voiceless_initial = new boolean[nsyllable];
				// Skips nine header lines, then two numbers, then reads the segment count; each
				// segment after that is three lines: two numbers and a label.
				annotFile = new BufferedReader(new FileReader(path+fname+".annotation"));
				for (int i = 0; i<9; i++)
					buff = annotFile.readLine();
				Double.parseDouble(annotFile.readLine());
				Double.parseDouble(annotFile.readLine());
				nsegments = Integer.parseInt(annotFile.readLine());
				count = 0;
				voiceless_flag = false;
				for (int k = 0; k<nsegments; k++) {
					Double.parseDouble(annotFile.readLine());
					Double.parseDouble(annotFile.readLine());
					label = annotFile.readLine();
					// The first segment is ignored. A label made of two quote characters marks a
					// voiceless stretch; the next labelled segment is counted as the following
					// syllable and flagged voiceless-initial, so count advances only on labelled
					// segments.
					if (k > 0) {
						if (label.equalsIgnoreCase("\"\"")) 
							voiceless_flag = true;
						else {
							if (voiceless_flag) {
								voiceless_initial[count] = true;
								voiceless_flag = false;
							}
							else 
								voiceless_initial[count] = false;
							count++;
						}
					}
				}
				annotFile.close();
				
				//read pitch data
				t = new double[npoint];
				f0 = new double[npoint];
				double[] f0syn_res = new double[npoint];
				f0data = new BufferedReader(new FileReader(path+fname+".actutimenormf0"));
				f0data.readLine();
				// Column 1 of each row is the time and column 2 the pitch value, stored as
				// 12·log2(value), i.e. semitones when the value is in Hz.
				for (int i = 0; i<npoint; i++) {
					buff = f0data.readLine();
					sbuff = buff.split("\t");
					t[i] = Double.parseDouble(sbuff[1].trim());
					f0[i] = 12.0*Math.log(Double.parseDouble(sbuff[2].trim()))/Math.log(2);
				}
				f0data.close();
				
				//put the function combination in order
				function_seq = new int[nsyllable];
				mx = new double[nsyllable];
				bx = new double[nsyllable];
				rx = new double[nsyllable];			
				intervalFile = new BufferedReader(new FileReader(path+fname+".intervals"));
				intervalFile.readLine();
				// For each syllable the nfunction lines put each function's value (column 2) into
				// the slot of its name (column 1); the filled query maps to a combination index
				// that selects the syllable's m, b and r. query is reused, so a slot keeps the
				// previous syllable's value unless overwritten.
				for (int i = 0; i<nsyllable; i++) {
					for (j = 0; j<nfunction; j++) {
						buff = intervalFile.readLine();
						sbuff = buff.split("\t");
						query[inf.getFunctionIndex(sbuff[1])] = sbuff[2];
					}
					qindex = inf.getCombinationIndex(query);
					function_seq[i] = qindex;
					mx[i] = m_res[function_seq[i]];
					bx[i] = b_res[function_seq[i]];
					rx[i] = r_res[function_seq[i]];
				}
				intervalFile.close();
				
				//synthesize pitch curve
				double f_0 = f0[0];	//pitch (height)
				double df_0 = (f0[1] - f0[0])/(t[1]-t[0]); //velocity
				double ddf_0 = (((f0[2] - f0[1])/(t[2]-t[1])) - df_0)/(t[1]-t[0]); //acceleration
				// Each syllable's model starts from the previous one's final pitch, velocity and
				// acceleration, so the synthesized curve stays continuous across syllables; dx is
				// the time from a syllable's first to its last sample.
				for (int i = 0; i<nsyllable; i++) {
					dx = t[(i+1)*nsample - 1] - t[i*nsample];
					// i > 0 guards the t[i*nsample - 1] read. For a voiceless start, a model first
					// runs across the gap after the previous syllable only to carry its end state
					// forward; its points are not stored. The point count uses npoint/dx: 120
					// points over dx = 0.3 s is 400 per second, so a 0.05 s gap gets 20 points.
					if (voiceless_initial[i] && i > 0) {
						double dvl = t[i*nsample] - t[i*nsample - 1]; //voiceless duration in sec
						double rate_vl = npoint/dx;
						int npoints_vl = (int)Math.round(rate_vl*dvl); //number of points to generate in this region
						// The third argument is f0_avg + b minus m·dx, and across the gap also
						// minus m·dvl; e.g. f0_avg 90, b 2, m 10 and dx 0.2 give 90 + 2 - 2 = 90.
						model = new QTAModel(rx[i], mx[i], f0_avg + bx[i]-mx[i]*dx - mx[i]*dvl, f_0, df_0, ddf_0);
						f0syn = model.getF0(dvl, npoints_vl);
						f_0 = model.getFinalF0();
						df_0 = model.getFinalDF0();
						ddf_0 = model.getFinalDDF0();
					}
					model = new QTAModel(rx[i], mx[i], f0_avg + bx[i]-mx[i]*dx, f_0, df_0, ddf_0);
					
					// The nsample points of syllable i are computed at the measured times starting
					// at index i*nsample and copied to the same slice of f0syn_res, so both arrays
					// line up point for point.
					f0syn = model.getF0(t, i*nsample, nsample);
					f_0 = model.getFinalF0();
					df_0 = model.getFinalDF0();
					ddf_0 = model.getFinalDDF0();
					System.arraycopy(f0syn, 0, f0syn_res, i*nsample, nsample);
				}
				corr_sum += correlation(f0, 0, f0syn_res, npoint);
			}
			reader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		}	
		return corr_sum/nsentence;
	}
	
	/**
	 * Same resynthesis as calculateAverageCorrelation, but it returns the sum of per-sentence
	 * RMSE; every optimization step calls it. It resets nsentence, which optimize and saveF0 later
	 * divide by.
	 */
	private double calculateError() {
		
		BufferedReader reader = null;
		BufferedReader intervalFile = null;
		BufferedReader f0data = null;
		BufferedReader annotFile = null;
		int npoint, nsyllable, ninterval, qindex, j, count, nsegments;
		double dx;
		double [] f0 = null;
		double [] f0syn = null;
		double [] t = null;
		String [] query = new String[nfunction];
		String fname, buff, label;
		String [] sbuff;
		int [] function_seq = null;
		double [] mx = null;
		double [] bx = null;
		double [] rx = null;
		boolean[] voiceless_initial = null;
		boolean voiceless_flag = false;
		QTAModel model = null;
		double total_error = 0;
		
		nsentence = 0;
		try {
			reader = new BufferedReader(new FileReader(path+"FileList.txt"));
			while ((fname = reader.readLine()) != null) {
				nsentence++;
				
				//strip off the file extension
				fname = fname.substring(0, Math.max(fname.lastIndexOf(".wav"), fname.lastIndexOf(".WAV")));
				
				//find out how many syllables there is 
				intervalFile = new BufferedReader(new FileReader(path+fname+".intervals"));
				intervalFile.readLine();
				ninterval = 0;
				while ((buff = intervalFile.readLine()) != null)
					ninterval ++;
				intervalFile.close();
				nsyllable = ninterval/nfunction;
				
				//find the total number of data points
				f0data = new BufferedReader(new FileReader(path+fname+".actutimenormf0"));
				f0data.readLine();
				npoint = 0;
				while ((buff = f0data.readLine()) != null)
					npoint ++;
				f0data.close();
				if (nsample*nsyllable != npoint) {
					System.out.println("ERROR: the total number of samples mismatched");
					System.exit(1);
				}
				
				//find out which initial segment is voiceless
				voiceless_initial = new boolean[nsyllable];
				annotFile = new BufferedReader(new FileReader(path+fname+".annotation"));
				for (int i = 0; i<9; i++)
					buff = annotFile.readLine();
				Double.parseDouble(annotFile.readLine());
				Double.parseDouble(annotFile.readLine());
				nsegments = Integer.parseInt(annotFile.readLine());
				count = 0;
				voiceless_flag = false;
				for (int k = 0; k<nsegments; k++) {
					Double.parseDouble(annotFile.readLine());
					Double.parseDouble(annotFile.readLine());
					label = annotFile.readLine();
					if (k > 0) {
						if (label.equalsIgnoreCase("\"\"")) 
							voiceless_flag = true;
						else {
							if (voiceless_flag) {
								voiceless_initial[count] = true;
								voiceless_flag = false;
							}
							else 
								voiceless_initial[count] = false;
							count++;
						}
					}
				}
				annotFile.close();
				
				//read pitch data
				t = new double[npoint];
				f0 = new double[npoint];
				double[] f0syn_res = new double[npoint];
				f0data = new BufferedReader(new FileReader(path+fname+".actutimenormf0"));
				f0data.readLine();
				for (int i = 0; i<npoint; i++) {
					buff = f0data.readLine();
					sbuff = buff.split("\t");
					t[i] = Double.parseDouble(sbuff[1].trim());
					f0[i] = 12.0*Math.log(Double.parseDouble(sbuff[2].trim()))/Math.log(2);
				}
				f0data.close();
				
				//put the function combination in order
				function_seq = new int[nsyllable];
				mx = new double[nsyllable];
				bx = new double[nsyllable];
				rx = new double[nsyllable];			
				intervalFile = new BufferedReader(new FileReader(path+fname+".intervals"));
				intervalFile.readLine();
				for (int i = 0; i<nsyllable; i++) {
					for (j = 0; j<nfunction; j++) {
						buff = intervalFile.readLine();
						sbuff = buff.split("\t");
						query[inf.getFunctionIndex(sbuff[1])] = sbuff[2];
					}
					qindex = inf.getCombinationIndex(query);
					function_seq[i] = qindex;
					mx[i] = m_res[function_seq[i]];
					bx[i] = b_res[function_seq[i]];
					rx[i] = r_res[function_seq[i]];
				}
				intervalFile.close();
				
				//synthesize pitch curve
				double f_0 = f0[0];	//pitch (height)
				double df_0 = (f0[1] - f0[0])/(t[1]-t[0]); //velocity
				double ddf_0 = (((f0[2] - f0[1])/(t[2]-t[1])) - df_0)/(t[1]-t[0]); //acceleration
				for (int i = 0; i<nsyllable; i++) {
					dx = t[(i+1)*nsample - 1] - t[i*nsample];
					if (voiceless_initial[i] && i > 0) {
						double dvl = t[i*nsample] - t[i*nsample - 1]; //voiceless duration in sec
						double rate_vl = npoint/dx;
						int npoints_vl = (int)Math.round(rate_vl*dvl); //number of points to generate in this region
						model = new QTAModel(rx[i], mx[i], f0_avg + bx[i]-mx[i]*dx - mx[i]*dvl, f_0, df_0, ddf_0);
						f0syn = model.getF0(dvl, npoints_vl);
						f_0 = model.getFinalF0();
						df_0 = model.getFinalDF0();
						ddf_0 = model.getFinalDDF0();
					}
					model = new QTAModel(rx[i], mx[i], f0_avg + bx[i]-mx[i]*dx, f_0, df_0, ddf_0);
					f0syn = model.getF0(t, i*nsample, nsample);
					f_0 = model.getFinalF0();
					df_0 = model.getFinalDF0();
					ddf_0 = model.getFinalDDF0();
					System.arraycopy(f0syn, 0, f0syn_res, i*nsample, nsample);
				}
				// Summed over sentences, so the error grows with the number of sentences; optimize
				// divides by nsentence in its stop test.
				total_error += RMSE(f0, 0, f0syn_res, npoint);
			}
			reader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		}
		return total_error;
	}
	
	private void printCurrentError() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(4);
		nf.setMinimumFractionDigits(4);
		nf.setMinimumIntegerDigits(1);
		System.out.println(nf.format(E_res));
	}
	
	/**
	 * Appends one tab-separated row for combination i with m, b and r at two decimals; it needs
	 * the window that initialize builds.
	 */
	public void printSolution(int i){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setMinimumIntegerDigits(1);
		outputWindow.append(inf.getCombinationAsString(i)+ "\t"+ nf.format(m_res[i])
				+"\t"+ nf.format(b_res[i])+"\t"+ nf.format(r_res[i])+"\n");
	}
	
	/**
	 * Writes total_error.txt with one row per iteration. Each iteration visits every combination
	 * and, for each, tries m, b then r (options 1 to 3), costing 3·ncombination error passes in
	 * the two simulated modes and 9·ncombination in GREEDY.
	 */
	public void optimize(int mode) throws IOException {
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(path+"total_error.txt"));
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(4);
		nf.setMinimumFractionDigits(4);
		// Grouping is off, so an error such as 1234.5678 is written without a thousands separator.
		nf.setGroupingUsed(false);
		nf.setMinimumIntegerDigits(1);
		outputWindow.append("Method: "+method_name[mode]+"\n");
		outputWindow.append("Please wait... optimization in progress\n");
		int iteration = 0;
		double th = 0;
		boolean terminate = false;
		double E_prev_iteration = 0;
		
		writer.write("Iteration\tError");
		writer.newLine();
		do {
			// Error at the start of the iteration, kept for the stop test below.
			E_prev_iteration = E_res;
			for (int i = 0; i < ncombination; i++) {
				for (int j = 1; j <= 3; j++) {
					if (mode == GREEDY)
						nextGreedySolution(i, j);
					else if (mode == SIMULATED_ANNEALING) {
						nextSolution(i, j);
						// A lower error gives th > 1 and is always kept; a higher one is kept with
						// probability th. E.g. E_prev 10, E_res 11 and temperature 2 give
						// exp(-0.5) ≈ 0.61.
						th = Math.exp((E_prev - E_res) / temperature);
						if (rgen.nextDouble() > th)
							rejectSolution(i, j);
					} else if (mode == SIMULATED_GREEDY) {
						// A random change is kept unless it raised the error; an equal error is
						// kept.
						nextSolution(i, j);
						if (E_res > E_prev)
							rejectSolution(i, j);
					}
				}
			}
			
			//check for termination
			if (E_res >= E_prev_iteration) {
				if (mode == GREEDY || mode == SIMULATED_GREEDY)
					terminate = true;
			}
			
			writer.write((iteration+1)+"\t"+nf.format(E_res));
			writer.newLine();
			
			// Shows the zero-based iteration before it is advanced.
			progressBar.setValue(iteration);
			// The loop runs while fewer than MAX_ITERATION iterations are done or the last single
			// change moved the error by more than 0.1 per sentence, and stops as soon as terminate
			// is set; annealing can thus run past the cap while changes stay large.
			iteration++;
			// Geometric cooling: with reduction_factor 0.9 a temperature of 2 becomes 1.8, then
			// 1.62. It also runs in the other modes, which do not read it.
			temperature = temperature*reduction_factor;
		} while ((iteration < MAX_ITERATION || Math.abs(E_prev-E_res)/nsentence > 0.1) && !terminate);
		
		writer.close();
	}

	/**
	 * Changes the shared static cap and the progress bar's range; call it after initialize, since
	 * progressBar is null before that.
	 */
	public void setMaximumIterations(int iter) {
		MAX_ITERATION = iter;
		progressBar.setMaximum(MAX_ITERATION);
	}
	
	/**
	 * Changes one parameter of one combination (option 1 m, 2 b, 3 r) by a uniform amount within
	 * ±learning_rate times its range, clamps it to the range, saves the old value and error for
	 * rejectSolution, then recomputes E_res. E.g. learning_rate 0.05 lets m move up to ±10.
	 */
	private void nextSolution(int comb_index, int options) {
		if (options == 0) {
			//copy solution to previous results
			//calculate a neighboring solution using learning rate as the change limit
			m_prev[comb_index] = m_res[comb_index];
			b_prev[comb_index] = b_res[comb_index];
			r_prev[comb_index] = r_res[comb_index];
			E_prev = E_res;
			m_res[comb_index] += 2.0 * (rgen.nextDouble() - 0.5) * learning_rate * (m_MAX - m_MIN);
			b_res[comb_index] += 2.0 * (rgen.nextDouble() - 0.5) * learning_rate * (b_MAX - b_MIN);
			r_res[comb_index] += 2.0 * (rgen.nextDouble() - 0.5) * learning_rate * (r_MAX - r_MIN);
			m_res[comb_index] = Math.min(m_res[comb_index], m_MAX);
			m_res[comb_index] = Math.max(m_res[comb_index], m_MIN);
			b_res[comb_index] = Math.min(b_res[comb_index], b_MAX);
			b_res[comb_index] = Math.max(b_res[comb_index], b_MIN);
			r_res[comb_index] = Math.min(r_res[comb_index], r_MAX);
			r_res[comb_index] = Math.max(r_res[comb_index], r_MIN);

		//m is selected
		} else if (options == 1) {
			m_prev[comb_index] = m_res[comb_index];
			E_prev = E_res;
			m_res[comb_index] += 2.0 * (rgen.nextDouble() - 0.5) * learning_rate * (m_MAX - m_MIN);
			m_res[comb_index] = Math.min(m_res[comb_index], m_MAX);
			m_res[comb_index] = Math.max(m_res[comb_index], m_MIN);

		//b is selected
		} else if (options == 2) {
			b_prev[comb_index] = b_res[comb_index];
			E_prev = E_res;
			b_res[comb_index] += 2.0 * (rgen.nextDouble() - 0.5) * learning_rate * (b_MAX - b_MIN);
			b_res[comb_index] = Math.min(b_res[comb_index], b_MAX);
			b_res[comb_index] = Math.max(b_res[comb_index], b_MIN);
			
		//r is selected
		} else if (options == 3) {
			r_prev[comb_index] = r_res[comb_index];
			E_prev = E_res;
			r_res[comb_index] += 2.0 * (rgen.nextDouble() - 0.5) * learning_rate * (r_MAX - r_MIN);
			r_res[comb_index] = Math.min(r_res[comb_index], r_MAX);
			r_res[comb_index] = Math.max(r_res[comb_index], r_MIN);
		}
		
		E_res = calculateError();
	}
	
	/**
	 * Restores the value and error saved by the latest nextSolution call for the same option
	 * without a new error pass, so it must directly follow that call.
	 */
	private void rejectSolution(int comb_index, int options) {
		if (options == 0) {
			m_res[comb_index] = m_prev[comb_index];
			b_res[comb_index] = b_prev[comb_index];
			r_res[comb_index] = r_prev[comb_index];
			E_res = E_prev;
		//m is selected
		} else if (options == 1) {
			m_res[comb_index] = m_prev[comb_index];
			E_res = E_prev;
		//b is selected
		} else if (options == 2) {
			b_res[comb_index] = b_prev[comb_index];
			E_res = E_prev;
		//r is selected
		} else if (options == 3) {
			r_res[comb_index] = r_prev[comb_index];
			E_res = E_prev;
		}
	}
	
	/**
	 * Line search on one parameter: tries the current value plus one step, then one step below the
	 * start (each clamped), and keeps whichever of up, down or unchanged has the lowest error,
	 * with ties going to down over up and to unchanged over down. E_res is then recomputed for the
	 * value kept.
	 */
	private void nextGreedySolution(int comb_index, int options) {
		double E_up, E_down, E_same, m_mod, b_mod, r_mod;
		
		//m,b, and r are selected
		if (options == 0) {
		} else if (options == 1){	//m is selected
			m_prev[comb_index] = m_res[comb_index];
			E_prev = E_res;
			// Fixed step of learning_rate times the range, e.g. 0.01·200 = 2, so m = 5 tries 7 and
			// then 3.
			m_mod = learning_rate*(m_MAX - m_MIN);
			E_same = E_res;
			
			//increment m
			m_res[comb_index] += m_mod;
			m_res[comb_index] = Math.min(m_res[comb_index], m_MAX);
			m_res[comb_index] = Math.max(m_res[comb_index], m_MIN);
			E_up = calculateError();
			
			//decrement m
			m_res[comb_index] -= 2*m_mod;
			m_res[comb_index] = Math.min(m_res[comb_index], m_MAX);
			m_res[comb_index] = Math.max(m_res[comb_index], m_MIN);
			E_down = calculateError();
			
			//make decision
			if (E_up < E_same) {
				if (E_up < E_down)
					m_res[comb_index] += 2*m_mod;
			} else {
				if (E_down < E_same) {
				} else {
					m_res[comb_index] += m_mod;
				}
			}
			
		} else if (options == 2){	//b is selected
			b_prev[comb_index] = b_res[comb_index];
			E_prev = E_res;
			// Same search as for m, with step learning_rate·60, e.g. 0.6 at 0.01.
			b_mod = learning_rate*(b_MAX - b_MIN);
			E_same = E_res;
			
			//increment b
			b_res[comb_index] += b_mod;
			b_res[comb_index] = Math.min(b_res[comb_index], b_MAX);
			b_res[comb_index] = Math.max(b_res[comb_index], b_MIN);
			E_up = calculateError();
			
			//decrement b
			b_res[comb_index] -= 2*b_mod;
			b_res[comb_index] = Math.min(b_res[comb_index], b_MAX);
			b_res[comb_index] = Math.max(b_res[comb_index], b_MIN);
			E_down = calculateError();
			
			//make decision
			if (E_up < E_same) {
				if (E_up < E_down)
					b_res[comb_index] += 2*b_mod;
			} else {
				if (E_down < E_same) {
				} else {
					b_res[comb_index] += b_mod;
				}
			}
			
		} else if (options == 3){	//r is selected
			r_prev[comb_index] = r_res[comb_index];
			E_prev = E_res;
			// Same search as for m, with step learning_rate·100, e.g. 1 at 0.01.
			r_mod = learning_rate*(r_MAX - r_MIN);
			E_same = E_res;
			
			//increment r
			r_res[comb_index] += r_mod;
			r_res[comb_index] = Math.min(r_res[comb_index], r_MAX);
			r_res[comb_index] = Math.max(r_res[comb_index], r_MIN);
			E_up = calculateError();
			
			//decrement r
			r_res[comb_index] -= 2*r_mod;
			r_res[comb_index] = Math.min(r_res[comb_index], r_MAX);
			r_res[comb_index] = Math.max(r_res[comb_index], r_MIN);
			E_down = calculateError();
			
			//make decision
			if (E_up < E_same) {
				if (E_up < E_down)
					r_res[comb_index] += 2*r_mod;
			} else {
				if (E_down < E_same) {
				} else {
					r_res[comb_index] += r_mod;
				}
			}
		}

		// One more full pass, so that E_res matches the value that was kept.
		E_res = calculateError();
	}
	
	//Root Mean Square Error
	private static double RMSE(double [] f0_org, int offset, double[] f0_syn, int len) {
		// Compares f0_org from offset with f0_syn from index 0 over len points; e.g. differences 1
		// and -3 give sqrt((1 + 9)/2) ≈ 2.24. len 0 gives NaN.
		double e, E = 0;
		int j = 0;
		for (int i = offset; i<offset+len; i++) {
			e = f0_org[i]-f0_syn[j];
			E += e*e;
			j++;
		}
		return Math.sqrt(E/len);
	}
	
	private static double SSE(double [] f0_org, int offset, double[] f0_syn, int len) {
		double e, E = 0;
		int j = 0;
		for (int i = offset; i<offset+len; i++) {
			e = f0_org[i]-f0_syn[j];
			E += e*e;
			j++;
		}
		return E;
	}
	
	/**
	 * Pearson correlation of the two slices, with each mean built by summing value/len. Adding e
	 * to every deviation keeps a flat input from giving 0/0, since both sums stay nonzero. E.g.
	 * org 1, 2, 3 and syn 2, 4, 6 give 1.
	 */
	public static double correlation(double[] f0_org, int start_index, double[] f0_syn, int len) {
		int j = 0;
		double e = 1e-20; //to prevent NaN
		double mean_syn = 0;
		double mean_org = 0;
		double ssxy, ssyy, ssxx, corr;
		ssxy = ssyy = ssxx = 0;
		
		//calculate mean
		for (int i = start_index; i<start_index+len; i++) {
			mean_org += f0_org[i]/len;
			mean_syn += f0_syn[j]/len;
			j++;
		}
		
		//calculate correlation
		j = 0;
		for (int i = start_index; i<start_index+len; i++) {
			ssxx += (f0_org[i]-mean_org+e)*(f0_org[i]-mean_org+e);
			ssyy += (f0_syn[j]-mean_syn+e)*(f0_syn[j]-mean_syn+e);
			ssxy += (f0_org[i]-mean_org+e)*(f0_syn[j]-mean_syn+e);
			j++;
		}
		corr = ssxy/Math.sqrt(ssxx*ssyy);
		
		return corr;
	}
	
	/**
	 * Reads only the first data row of each listed pitch file and averages its 12·log2 value; e.g.
	 * first values 64 and 256 give 72 and 96, averaging 84. An empty list gives 0/0, which is NaN.
	 */
	private void calculateAverageF0() {
		BufferedReader reader = null;
		BufferedReader f0file = null;
		String fname, buff;
		String[] sbuff;
		double count=0, f0_sum=0;
		
		try {
			reader = new BufferedReader (new FileReader(path+"FileList.txt"));
			
			while ((fname = reader.readLine()) != null) {
				fname = fname.substring(0, Math.max(fname.lastIndexOf(".wav"), fname.lastIndexOf(".WAV")));
				
				//get the data file
				f0file = new BufferedReader(new FileReader(path+fname+".actutimenormf0"));
				f0file.readLine();
				buff = f0file.readLine();
				sbuff = buff.split("\t");
				f0_sum += 12.0*Math.log(Double.parseDouble(sbuff[2]))/Math.log(2);
				count++;
				f0file.close();
			}
			reader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		}
		
		f0_avg = f0_sum/count;
	}
	
	/**
	 * Runs a full correlation pass and prints it with the stored mean RMSE; average_rmse is set
	 * only by saveF0, so call that first.
	 */
	public void printAverageError() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(4);
		nf.setMinimumFractionDigits(4);
		nf.setGroupingUsed(false);
		nf.setMinimumIntegerDigits(1);

		outputWindow.append("Mean RMSE: "+nf.format(average_rmse)+"\n");
		outputWindow.append("Mean Correlation: "+nf.format(calculateAverageCorrelation()));
	}
	
	/**
	 * Writes parameters.txt: a header of the function names followed by m, b and r, then one row
	 * per combination index with its values at two decimals.
	 */
	public void saveSolution() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setMinimumIntegerDigits(1);
			
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(path+"parameters.txt"));
			for (int i = 0; i<nfunction; i++)
				writer.write(inf.getFunctionName(i)+"\t");
			writer.write("m\tb\tr");
			for (int i = 0; i < ncombination; i++) {
				writer.newLine();
				writer.write(inf.getCombinationAsString(i)+"\t");
				writer.write(nf.format(m_res[i])+"\t"+nf.format(b_res[i])+"\t"+nf.format(r_res[i]));
			}
			writer.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Resynthesizes each sentence as calculateError does and writes its .synf0 file of syllable,
	 * time, measured and synthesized pitch at three decimals, then enables the Close button. It
	 * does not count sentences itself: average_rmse divides by the nsentence left by the latest
	 * calculateError or calculateAverageCorrelation pass.
	 */
	public void saveF0() {
		BufferedReader reader = null;
		BufferedReader intervalFile = null;
		BufferedReader f0data = null;
		BufferedWriter writer = null;
		BufferedReader annotFile = null;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(3);
		nf.setMinimumFractionDigits(3);
		nf.setMinimumIntegerDigits(1);
		int npoint, nsyllable, ninterval, qindex, j, count, nsegments;
		double dx, dvl;
		double [] f0 = null;
		double [] f0syn = null;
		double [] t = null;
		String [] query = new String[nfunction];
		String fname, buff, label;
		String [] sbuff;
		double [] mx = null;
		double [] bx = null;
		double [] rx = null;
		boolean[] voiceless_initial = null;
		boolean voiceless_flag = false;
		QTAModel model = null;
		double total_error = 0;
		
		try {
			reader = new BufferedReader(new FileReader(path+"FileList.txt"));
			while ((fname = reader.readLine()) != null) {

				//strip off the file extension
				fname = fname.substring(0, Math.max(fname.lastIndexOf(".wav"), fname.lastIndexOf(".WAV")));
				
				//find out how many syllables there is 
				intervalFile = new BufferedReader(new FileReader(path+fname+".intervals"));
				intervalFile.readLine();
				ninterval = 0;
				while ((buff = intervalFile.readLine()) != null)
					ninterval ++;
				intervalFile.close();
				nsyllable = ninterval/nfunction;

				//find the total number of data points
				f0data = new BufferedReader(new FileReader(path+fname+".actutimenormf0"));
				f0data.readLine();
				npoint = 0;
				while ((buff = f0data.readLine()) != null)
					npoint ++;
				f0data.close();
				if (nsample*nsyllable != npoint) {
					System.out.println("ERROR: the total number of samples mismatched");
					System.exit(1);
				}

				//read pitch data
				t = new double[npoint];
				f0 = new double[npoint];
				double[] f0syn_res = new double[npoint];
				f0data = new BufferedReader(new FileReader(path+fname+".actutimenormf0"));
				f0data.readLine();
				for (int i = 0; i<npoint; i++) {
					buff = f0data.readLine();
					sbuff = buff.split("\t");
					t[i] = Double.parseDouble(sbuff[1].trim());
					f0[i] = 12.0*Math.log(Double.parseDouble(sbuff[2].trim()))/Math.log(2);
				}
				f0data.close();

				//put the function combination in order
				mx = new double[nsyllable];
				bx = new double[nsyllable];
				rx = new double[nsyllable];			
				intervalFile = new BufferedReader(new FileReader(path+fname+".intervals"));
				intervalFile.readLine();
				for (int i = 0; i<nsyllable; i++) {
					for (j = 0; j<nfunction; j++) {
						buff = intervalFile.readLine();
						sbuff = buff.split("\t");
						query[inf.getFunctionIndex(sbuff[1])] = sbuff[2];
					}
					qindex = inf.getCombinationIndex(query);
					mx[i] = m_res[qindex];
					bx[i] = b_res[qindex];
					rx[i] = r_res[qindex];
				}
				intervalFile.close();

				//find out which initial segment is voiceless
				voiceless_initial = new boolean[nsyllable];
				annotFile = new BufferedReader(new FileReader(path+fname+".annotation"));
				for (int i = 0; i<9; i++)
					buff = annotFile.readLine();
				Double.parseDouble(annotFile.readLine());
				Double.parseDouble(annotFile.readLine());
				nsegments = Integer.parseInt(annotFile.readLine());
				count = 0;
				voiceless_flag = false;
				for (int k = 0; k<nsegments; k++) {
					Double.parseDouble(annotFile.readLine());
					Double.parseDouble(annotFile.readLine());
					label = annotFile.readLine();
					if (k > 0) {
						if (label.equalsIgnoreCase("\"\"")) 
							voiceless_flag = true;
						else {
							if (voiceless_flag) {
								voiceless_initial[count] = true;
								voiceless_flag = false;
							}
							else 
								voiceless_initial[count] = false;
							count++;
						}
					}
				}
				annotFile.close();

				//synthesize pitch curve
				double f_0 = f0[0];	//pitch (height)
				double df_0 = (f0[1] - f0[0])/(t[1]-t[0]); //velocity
				double ddf_0 = (((f0[2] - f0[1])/(t[2]-t[1])) - df_0)/(t[1]-t[0]); //acceleration
				for (int i = 0; i<nsyllable; i++) {
					dx = t[(i+1)*nsample - 1] - t[i*nsample];
					if (voiceless_initial[i] && i > 0) {
						dvl = t[i*nsample] - t[i*nsample - 1];
						double rate_vl = npoint/dx;
						int npoints_vl = (int)Math.round(rate_vl*dvl);
						model = new QTAModel(rx[i], mx[i], f0_avg + bx[i]-mx[i]*dx - mx[i]*dvl, f_0, df_0, ddf_0);
						f0syn = model.getF0(dvl, npoints_vl);
						f_0 = model.getFinalF0();
						df_0 = model.getFinalDF0();
						ddf_0 = model.getFinalDDF0();
					}
					model = new QTAModel(rx[i], mx[i], f0_avg + bx[i]-mx[i]*dx, f_0, df_0, ddf_0);
					f0syn = model.getF0(t, i*nsample, nsample);
					f_0 = model.getFinalF0();
					df_0 = model.getFinalDF0();
					ddf_0 = model.getFinalDDF0();
					System.arraycopy(f0syn, 0, f0syn_res, i*nsample, nsample);
				}
				total_error += RMSE(f0, 0, f0syn_res, npoint);
				
				
				//write out the result
				writer = new BufferedWriter(new FileWriter(path+fname+".synf0"));
				writer.write("Syllable\tTime\tF0org\tF0syn");
				writer.newLine();
				for (int i = 0; i<nsyllable; i++) {
					for (j = 0; j<nsample; j++) {
						writer.write(i+"\t"+nf.format(t[i*nsample+j])+"\t"+nf.format(f0[i*nsample+j])+"\t"+nf.format(f0syn_res[i*nsample+j]));
						writer.newLine();
					}
				}
				writer.close();
			}
			reader.close();
			
			average_rmse = total_error/nsentence;
			
			outputWindow.append("Optimization Completed! Please click the close button below...\n");
			// Enabled only here, so the Close button works only after the results are saved.
			close_button.setEnabled(true);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		}
	}
	
	private double nextSyllableOnset(double[] x, int offset) {
		double z0 = x[offset-1];
		double z1 = x[offset];
		double z2 = x[offset+1];
		double z3 = x[offset+2];
		return z0;
	}
	
	public void setSilentThreshold(double th) {
		v_th = th;
	}
	
	/**
	 * Builds the shared window: a progress bar on top, a read-only text area in the middle and a
	 * disabled Close button at the bottom. It must run on the event dispatch thread, as initialize
	 * arranges.
	 */
	private static void createAndShowGUI(){
		frame = new JFrame("Learn");
		// Closing the window from its title bar ends the whole JVM, while the Close button only
		// disposes the frame.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		//create components
		outputWindow = new JTextArea();
		outputWindow.setEditable(false);
		
		//create button for the user to close the frame
		close_button = new JButton("Close");
		close_button.setEnabled(false);
		close_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					frame.dispose();
			}
		});
		
		//create the progress bar to show the progress of the optimization
		progressBar = new JProgressBar(0, MAX_ITERATION);
		progressBar.setStringPainted(true);
		progressBar.setDoubleBuffered(true);
		progressBar.setToolTipText("Please wait while the optimization is running...");
		
		//create the layout for the window
		frame.setLayout(new BorderLayout());
		Container containerPane = frame.getContentPane();
		containerPane.add(progressBar, BorderLayout.NORTH);
		containerPane.add(outputWindow, BorderLayout.CENTER);
		containerPane.add(close_button, BorderLayout.SOUTH);
		
		//finalize everything
		frame.setResizable(false);
		frame.setLocation(500, 200);
		frame.setSize(400,200);
		frame.setVisible(true);	
	}

}

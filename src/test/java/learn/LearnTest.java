/*
 * Runs Learn.main end to end for each optimization method, then checks the text in the window
 * titled Learn and the files written into the data folder; a separate JVM covers the two paths
 * that exit with code 1.
 */
package learn;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//runs the program as Learn joins it on a copy of example/ (needs a display: xvfb-run)
public class LearnTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File copyExample() throws Exception {
		File dir = tmp.newFolder("data");
		for (File f : new File("example").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		return dir;
	}
	
	//runs one method and checks what every run writes and shows; returns the error per iteration
	private List<Double> learn(int method, String name) throws Exception {
		File dir = copyExample();
		// Ten samples per syllable, learning rate 0.05, initial temperature 1, factor 0.95 and at
		// most 5 iterations; the row counts checked below follow from these figures.
		Learn.main(new String[] {dir.getPath(), "10", ""+method, "0.05", "1", "0.95", "5"});
		
		String window = null;
		// Disposed frames still appear in Frame.getFrames(), so the isDisplayable check skips
		// those left by earlier tests; every frame found is disposed after it is read.
		for (Frame f : Frame.getFrames()) {
			if (f.isDisplayable() && f.getTitle().equals("Learn"))
				for (Component c : ((JFrame)f).getContentPane().getComponents())
					if (c instanceof JTextArea)
						window = ((JTextArea)c).getText();
			f.dispose();
		}
		assertTrue(window.startsWith("Method: "+name+"\n"));
		assertTrue(window.contains("\nH\toff\t"));
		// Each window row starting with "H\t" must split into five tab fields, the same width as
		// the parameters.txt rows.
		for (String row : window.split("\n"))
			if (row.startsWith("H\t"))
				assertEquals(5, row.split("\t").length);
		assertTrue(window.contains("Optimization Completed!"));
		assertTrue(window.contains("Mean RMSE: "));
		assertTrue(window.contains("Mean Correlation: "));
		
		List<String> rows = Files.readAllLines(new File(dir, "total_error.txt").toPath());
		assertEquals("Iteration\tError", rows.get(0));
		List<Double> errors = new ArrayList<Double>();
		// Iteration numbers must count up from 1, matching each row's position after the header.
		for (int i = 1; i<rows.size(); i++) {
			String[] s = rows.get(i).split("\t");
			assertEquals(""+i, s[0]);
			errors.add(Double.parseDouble(s[1]));
		}
		assertFalse(errors.isEmpty());
		
		rows = Files.readAllLines(new File(dir, "parameters.txt").toPath());
		assertEquals("tone\tfocus\tm\tb\tr", rows.get(0));
		// One header row and six parameter rows, each of five fields.
		assertEquals(1+6, rows.size());
		for (int i = 1; i<rows.size(); i++)
			assertEquals(5, rows.get(i).split("\t").length);
		
		for (int k = 1; k<=3; k++) {
			rows = Files.readAllLines(new File(dir, "sent"+k+".synf0").toPath());
			assertEquals("Syllable\tTime\tF0org\tF0syn", rows.get(0));
			// Forty rows after the header, four times the 10 samples per syllable passed to main.
			assertEquals(1+4*10, rows.size());
		}
		return errors;
	}
	
	@Test
	public void gradientDescentLowersTheErrorUntilItStops() throws Exception {
		// The constant passed is Optimization.GREEDY, and the window must name the method Gradient
		// Descent.
		List<Double> errors = learn(Optimization.GREEDY, "Gradient Descent");
		//a sweep that does not lower the error is the last
		for (int i = 1; i<errors.size()-1; i++)
			assertTrue(errors.get(i) <= errors.get(i-1));
	}
	
	@Test
	public void simulatedAnnealingRunsAtLeastTheMaximumIterations() throws Exception {
		// With 5 as the maximum iterations, the error file must hold at least five rows.
		assertTrue(learn(Optimization.SIMULATED_ANNEALING, "Simulated Annealing").size() >= 5);
	}
	
	@Test
	public void simulatedGreedyNeverLetsTheErrorRise() throws Exception {
		// Unlike gradient descent, the last row is checked too.
		List<Double> errors = learn(Optimization.SIMULATED_GREEDY, "Simulated Greedy");
		for (int i = 1; i<errors.size(); i++)
			assertTrue(errors.get(i) <= errors.get(i-1));
	}
	
	//runs Learn in a JVM of its own, which it ends with exit code 1; returns what it printed
	private String exit(String... args) throws Exception {
		// Uses the running JDK's java binary with target/classes as classpath, so the classes must
		// already be compiled there; the arguments are appended after the main class.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", "target/classes", "learn.Learn");
		pb.command().addAll(Arrays.asList(args));
		// Standard error is merged into the captured text, and the whole stream is read before
		// waitFor so the child cannot block on a full pipe.
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		return out;
	}
	
	@Test
	public void wrongArgumentsOrSampleCountEndWithExitOne() throws Exception {
		// A single argument fails the count check.
		assertTrue(exit("example").startsWith("Usage: "));
		
		File dir = copyExample();
		File f0 = new File(dir, "sent2.actutimenormf0");
		List<String> rows = Files.readAllLines(f0.toPath());
		// Dropping the last line of sent2's f0 file makes the sample count disagree; the output
		// must be exactly the mismatch message.
		Files.write(f0.toPath(), rows.subList(0, rows.size()-1));
		assertEquals("ERROR: the total number of samples mismatched\n", exit(dir.getPath(), "10", "0", "0.05", "1", "0.95", "5"));
	}
}

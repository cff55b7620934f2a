/*
 * Parses the seven arguments, builds the function table from the data folder, configures an
 * Optimization and runs the chosen method, then prints each category combination's solution, saves
 * the results and reports the average error.
 */
package learn;

import java.io.IOException;

//starts the learning: reads the data folder, optimizes the targets, shows and saves the results
public class Learn {

	public static void main(String[] args) throws IOException {
		// Any other argument count prints the usage line and exits with code 1.
		if (args.length != 7) {
			System.out.println("Usage: java -jar learn.jar DATA_FOLDER SAMPLES_PER_SYLLABLE METHOD(0=Gradient Descent,1=Simulated Annealing,2=Simulated Greedy) LEARNING_RATE INITIAL_TEMPERATURE TEMPERATURE_FACTOR MAX_ITERATIONS");
			System.exit(1);
		}
		FunctionInfo inf = new FunctionInfo(args[0], Integer.parseInt(args[1]));
		Optimization opt = new Optimization(inf, Double.parseDouble(args[3]), Double.parseDouble(args[4]), Double.parseDouble(args[5]));
		opt.initialize();
		opt.setMaximumIterations(Integer.parseInt(args[6]));
		opt.optimize(Integer.parseInt(args[2]));
		for (int i = 0; i<inf.getNumberOfCombination(); i++)
			opt.printSolution(i);
		opt.saveSolution();
		opt.saveF0();
		opt.printAverageError();
	}
}

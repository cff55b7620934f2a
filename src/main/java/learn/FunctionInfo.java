package learn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

//the functions (tiers), their categories and the combinations of categories found in a data folder
public class FunctionInfo {

	public String data_path;	//data folder, without a trailing slash
	public int npoints;	//number of samples per syllable
	public int ntiers;	//number of functions
	private ArrayList<String> functions = new ArrayList<String>();
	private ArrayList<String> combinations = new ArrayList<String>();	//categories in function order, separated by tabs
	
	public FunctionInfo(String data_path, int npoints) {
		this.data_path = data_path;
		this.npoints = npoints;
		BufferedReader reader = null;
		BufferedReader intervalFile = null;
		ArrayList<String[]> lines = new ArrayList<String[]>();
		String fname, buff;
		String[] sbuff;
		
		try {
			reader = new BufferedReader(new FileReader(data_path+"/FileList.txt"));
			while ((fname = reader.readLine()) != null) {
				//strip off the file extension
				fname = fname.substring(0, Math.max(fname.lastIndexOf(".wav"), fname.lastIndexOf(".WAV")));
				intervalFile = new BufferedReader(new FileReader(data_path+"/"+fname+".intervals"));
				// Skips the header row; the columns are syllable, function, category.
				intervalFile.readLine();
				while ((buff = intervalFile.readLine()) != null) {
					sbuff = buff.split("\t");
					lines.add(sbuff);
					// Functions keep the order of their first appearance across all files.
					if (!functions.contains(sbuff[1]))
						functions.add(sbuff[1]);
				}
				intervalFile.close();
			}
			reader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		}
		ntiers = functions.size();
		
		//a syllable's lines come together, one per function
		String[] query = new String[ntiers];
		for (int i = 0; i<lines.size(); i++) {
			sbuff = lines.get(i);
			// Indexing by function lets a syllable list its functions in any order.
			query[getFunctionIndex(sbuff[1])] = sbuff[2];
			// Every ntiers lines close one syllable, so each syllable needs exactly one line per
			// function; query is reused and each slot is overwritten.
			if ((i+1)%ntiers == 0 && getCombinationIndex(query) < 0)
				combinations.add(join(query));
		}
	}
	
	public int getNumberOfCombination() {
		return combinations.size();
	}
	
	public int getFunctionIndex(String name) {
		return functions.indexOf(name);
	}
	
	public String getFunctionName(int i) {
		return functions.get(i);
	}
	
	public int getCombinationIndex(String[] query) {
		return combinations.indexOf(join(query));
	}
	
	public String getCombinationAsString(int i) {
		return combinations.get(i);
	}
	
	private static String join(String[] query) {
		return String.join("\t", query);
	}
}

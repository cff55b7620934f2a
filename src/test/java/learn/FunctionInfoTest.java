/*
 * Builds a temporary data folder of two interval files and checks that functions are numbered by
 * first appearance and each syllable's categories are joined in function order.
 */
package learn;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FunctionInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes());
	}
	
	@Test
	public void combinationsAreIndexedInFunctionOrderWhateverTheLineOrder() throws Exception {
		File dir = tmp.getRoot();
		// For "b.WAV", lastIndexOf(".wav") is -1 and lastIndexOf(".WAV") is 1, so the larger gives
		// the name "b".
		write(dir, "FileList.txt", "a.wav\nb.WAV\n");
		write(dir, "a.intervals", "Syllable\tFunction\tCategory\n0\ttone\tH\n0\tfocus\ton\n1\ttone\tL\n1\tfocus\toff\n");
		// Here focus comes before tone, yet syllable 0 still joins as "H\ton", matching a's first
		// combination, so only "L\ton" is new: three in all.
		write(dir, "b.intervals", "Syllable\tFunction\tCategory\n0\tfocus\ton\n0\ttone\tH\n1\tfocus\ton\n1\ttone\tL\n");
		FunctionInfo inf = new FunctionInfo(dir.getPath(), 10);
		
		assertEquals(2, inf.ntiers);
		assertEquals("focus", inf.getFunctionName(inf.getFunctionIndex("focus")));
		assertEquals(3, inf.getNumberOfCombination());
		assertEquals("H\ton", inf.getCombinationAsString(0));
		assertEquals("L\toff", inf.getCombinationAsString(1));
		assertEquals("L\ton", inf.getCombinationAsString(2));
		for (int i = 0; i<3; i++)
			assertEquals(i, inf.getCombinationIndex(inf.getCombinationAsString(i).split("\t")));
	}
}

/*
 * Describes one test: its name, type flag, ID, 16 target rows of four integers, four start values,
 * end value, LED settings, anticipatory time, three doubles and a list of steps. One constructor
 * takes these values directly. The other parses them from a file and marks the test as not loaded
 * if parsing fails. Both constructors record the first target row and the first non-target row
 * from the flag bits in column 3. getAll reads every .qik file under ./tests once and caches the
 * array.
 */
package net.tallanex.qik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;

public class TestSequence {
	private static final int NUM_TARGETS = 16;
	private static final int NUM_TARGET_PARAMETERS = 4;
	private static final int NUM_TEST_PARTS = 4;
	/**
	 * The file constructor always allocates this many steps. A file with more step lines overflows
	 * the array, and that test then counts as not loaded.
	 */
	private static final int MAX_SEQUENCE_LENGTH = 1791; // 1791 is the max sequence length.
	private final String NAME;
	private final boolean IS_NORMAL;
	private final int TEST_ID;
	private final int TEST_END;
	private final int CENTER_LED_STATUS;
	private final boolean STATUS_LED_OFF;
	private final int ANTICIPATORY_TIME;
	private final double X;
	private final double Y;
	private final double Z;
	
	private final boolean IS_TEST_LOADED;
	
	/**
	 * TARGET and NON_TARGET hold the index of the first matching row in TARGETS, or -1 when no row
	 * matches.
	 */
	private final int TARGET;
	private final int NON_TARGET;
	private final int[] SEQUENCE;
	private final int[][] TARGETS;
	private final int[] START_Q;
	
	/**
	 * The arrays are stored as passed. Each targets row needs at least four entries, because index
	 * 3 holds the flags. A test built this way always reports as loaded.
	 */
	public TestSequence(String name, boolean isNormal, int testId, int testEnd, int centerLEDStatus, boolean statusLEDOff, int anticipatoryTime, double x, double y, double z, int[] sequence, int[][] targets, int[] startQ){
		this.NAME = name;
		this.IS_NORMAL = isNormal;
		this.TEST_ID = testId;
		this.TEST_END = testEnd;
		this.CENTER_LED_STATUS = centerLEDStatus;
		this.STATUS_LED_OFF = statusLEDOff;
		this.ANTICIPATORY_TIME = anticipatoryTime;
		this.X = x;
		this.Y = y;
		this.Z = z;
		this.SEQUENCE = sequence;
		this.TARGETS = targets;
		this.START_Q = startQ;
		
		int target = -1;
		int nonTarget = -1;
		for( int i = 0; i < TARGETS.length; i++ ){
			int[] oneTarget = TARGETS[i];
			// Example: flags 5 (binary 101) make a target, flags 4 make a non-target, and flags 3
			// are skipped because bit 2 is clear.
			if( (oneTarget[3] & 4) != 0 ){ // Bit 2 marks a shown target.
				if( (oneTarget[3] & 3) != 0 ){ // If either of bits 0-1 is set, this counts as a target.
					if( target == -1 ){
						target = i;
					}
				} else {
					if( nonTarget == -1 ){
						nonTarget = i;
					}
				}
			}
		}
		this.TARGET = target;
		this.NON_TARGET = nonTarget;
		
		IS_TEST_LOADED = true;
	}
	
	// Construct this test sequence object by reading the file on disk.
	public TestSequence( File file ){
		String name = null, line = null;
		boolean isNormal = false, statusLEDOff = false, testLoaded = false;
		int testId = -1, testEnd = -1, centerLEDStatus = -1, anticipatoryTime = -1;
		double x = 0.0, y = 0.0, z = 0.0;
		int target = -1, nonTarget = -1;
		
		// The arrays are allocated before parsing so the final fields are always set. After a
		// failure they keep whatever was read before it.
		SEQUENCE = new int[MAX_SEQUENCE_LENGTH];
		TARGETS = new int[NUM_TARGETS][NUM_TARGET_PARAMETERS];
		START_Q = new int[NUM_TEST_PARTS];
		for( int i = 0; i < MAX_SEQUENCE_LENGTH; i++ ){
			SEQUENCE[i] = -2; // Default value for steps not given in the file.
		}
		
		try {
			// The expected line order is: name, "1" for a normal test, ID, 16 target rows, 4 start
			// values, end, centre LED status, "1" for status LED off, anticipatory time, x, y, z,
			// one ignored line, then one step per line.
			try ( BufferedReader fileIn = new BufferedReader(new FileReader(file)) ){
				name = fileIn.readLine();
				line = fileIn.readLine();
				// readLine returns null at end of file, so a truncated file throws here or further
				// on, and the catch below handles it.
				isNormal = line.equals("1");
				line = fileIn.readLine();
				testId = Integer.parseInt( line );
				for( int i = 0; i < NUM_TARGETS; i++ ){
					line = fileIn.readLine();
					// A row with more than four numbers overflows the row and throws. A row with
					// fewer leaves zeros. Leading whitespace yields an empty first token, which
					// makes parseInt fail.
					String[] splitLine = line.split("\\s+"); // Split on any length of white space
					for( int j = 0; j < splitLine.length; j++ ){
						TARGETS[i][j] = Integer.parseInt( splitLine[j] );
					}
				}
				for( int i = 0; i < NUM_TEST_PARTS; i++ ){
					line = fileIn.readLine();
					START_Q[i] = Integer.parseInt( line );
				}
				line = fileIn.readLine();
				testEnd = Integer.parseInt( line );
				line = fileIn.readLine();
				centerLEDStatus = Integer.parseInt( line );
				line = fileIn.readLine();
				statusLEDOff = line.equals("1");
				line = fileIn.readLine();
				anticipatoryTime = Integer.parseInt( line );
				line = fileIn.readLine();
				x = Double.parseDouble( line );
				line = fileIn.readLine();
				y = Double.parseDouble( line );
				line = fileIn.readLine();
				z = Double.parseDouble( line );

                line = fileIn.readLine(); // Skip one line.
				int i = 0;
				// Blank lines still advance the index. For example, lines "3", "" and "5" set step
				// 0 to 3, leave step 1 at -2 and set step 2 to 5.
				while( (line = fileIn.readLine()) != null ){
					if( line.length() > 0 ){ // Empty lines keep the default value for their step.
						SEQUENCE[i] = Integer.parseInt( line );
					}
					i++;
				}
				// Same target and non-target selection as the array constructor, run only after
				// the whole file has parsed.
				for( i = 0; i < TARGETS.length; i++ ){
					int[] oneTarget = TARGETS[i];
					if( (oneTarget[3] & 4) != 0 ){ // Bit 2 marks a shown target.
						if( (oneTarget[3] & 3) != 0 ){ // If either of bits 0-1 is set, this counts as a target.
							if( target == -1 ){
								target = i;
							}
						} else {
							if( nonTarget == -1 ){
								nonTarget = i;
							}
						}
					}
				}
				testLoaded = true;
			}
		} catch (Exception e) {
			System.err.println("Failed to read test sequence file " + file.getName());
			e.printStackTrace();
			// The scalar values fall back to their defaults and the name becomes null, so isLoaded
			// reports false.
			name = null;
			isNormal = false;
			testId = -1;
			testEnd = -1;
			centerLEDStatus = -1;
			statusLEDOff = false;
			anticipatoryTime = -1;
			x = 0.0;
			y = 0.0;
			z = 0.0;
			testLoaded = false;
		}
		
		NAME = name;
		IS_NORMAL = isNormal;
		TEST_ID = testId;
		TEST_END = testEnd;
		CENTER_LED_STATUS = centerLEDStatus;
		STATUS_LED_OFF = statusLEDOff;
		ANTICIPATORY_TIME = anticipatoryTime;
		X = x;
		Y = y;
		Z = z;
		IS_TEST_LOADED = testLoaded;
		TARGET = target;
		NON_TARGET = nonTarget;
	}
	
	public String getName(){
		return NAME;
	}
	
	public boolean isNormalTest(){
		return IS_NORMAL;
	}
	
	public int getTestId(){
		return TEST_ID;
	}
	
	public int getTestEnd(){
		return TEST_END;
	}
	
	public int getCenterLEDStatus(){
		return CENTER_LED_STATUS;
	}
	
	public boolean getStatusLEDOff(){
		return STATUS_LED_OFF;
	}
	
	public int getAnticipatoryTime(){
		return ANTICIPATORY_TIME;
	}
	
	public double getX(){
		return X;
	}
	
	public double getY(){
		return Y;
	}
	
	public double getZ(){
		return Z;
	}
	
	public boolean isLoaded(){
		return IS_TEST_LOADED;
	}
	
	public int getTarget(){
		return TARGET;
	}
	
	public int getNonTarget(){
		return NON_TARGET;
	}
	
	/**
	 * These getters return the internal arrays, so changes made by a caller alter this sequence
	 * and every cached copy of it.
	 */
	public int[][] getTargetsList(){
		return TARGETS;
	}
	
	public int[] getStartQ(){
		return START_Q;
	}
	
	public int[] getSequence(){
		return SEQUENCE;
	}
	
	/**
	 * Column 2 of the first target row. This throws ArrayIndexOutOfBoundsException when TARGET is
	 * -1, and getNonTargetGraphic does the same when NON_TARGET is -1.
	 */
	public int getTargetGraphic(){
		return TARGETS[TARGET][2];
	}
	
	public int getNonTargetGraphic(){
		return TARGETS[NON_TARGET][2];
	}
	
	// Cache any & all test sequences.
	private static TestSequence[] AllSequences = null;
	
	/**
	 * The first result is kept for the rest of the run, so files added later are not seen. The
	 * path is relative to the working directory. Files that fail to parse are still included, with
	 * isLoaded false.
	 */
	public static TestSequence[] getAll(){
		if( AllSequences != null )
			return AllSequences;
		
		File testFolder = new File("./tests/");
		
		File[] testFiles = testFolder.listFiles( new FilenameFilter(){
			public boolean accept(File dir, String name){
				// The match ignores case, so ".QIK" files are included too.
				return name.toLowerCase().endsWith(".qik");
			}
		});
		if( testFiles == null ){ // Folder missing or unreadable.
			testFiles = new File[0];
		}
		
		AllSequences = new TestSequence[testFiles.length];
		for( int i = 0; i < testFiles.length; i++ ){
			AllSequences[i] = new TestSequence( testFiles[i] );
		}
		
		return AllSequences;
	}
}

/*
 * Counts, for every image in a folder, how many pixel samples fall inside each inclusive value
 * range listed in thresholds.txt, and reports the counts as a tab-separated table. The constructor
 * fixes the call order: getThresholds fills trlow and trhigh, readFolder loads each image through
 * JAI and sizes the count arrays by the number of ranges, quantifyImage tallies samples, and
 * printResults reads the counts and nrofbands. Three-band images are counted per band, and any
 * other band count uses band 0 only. The table is appended to results.txt and echoed to the
 * console.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;


public class Imagecalc 
{
	public static final String FILE_THRESHOLDS = "thresholds.txt";
	
	/**
	 * Inclusive lower bounds; index j is line j of the thresholds file and pairs with trhigh[j].
	 */
	private int[] trlow;
	private int[] trhigh;
	/**
	 * Counts indexed [image][range]; long so one image's tally cannot overflow an int.
	 */
	private long[][] results_int_r,results_int_g,results_int_b;
	/**
	 * Band count per image, set by quantifyImage and read by printResults to choose between three
	 * rows and one row.
	 */
	private int[] nrofbands;
	/**
	 * Lowercase suffixes handed to Filterimage; they match names such as "a.TIF" because
	 * Filterimage lowercases the name.
	 */
	private static String[] image_ext = {"tif", "tiff", "png","bmp","jpg"};
	private PlanarImage[] imageTable;
	private String[] filenames;
	
	
	/**
	 * @param args
	 */
	public static void main(String[] args) 
	{

		//////////////////////////
		// check arguments
		//////////////////////////
		if (args.length != 1)
		{
			System.out.println("No file to process!\nUsage: Imagecalc <folder>");
			return;
		}
		new Imagecalc(args[0]);
	}
		
		
	public Imagecalc(String foldername)
	{
		//////////////////////////
		// retrieve settings
		//////////////////////////
		// get thresholds
		getThresholds();

		
		// get filenames
		readFolder(foldername);

		//////////////////////////
		// quantify stuff
		//////////////////////////
		quantifyImage();

		//////////////////////////
		// results
		//////////////////////////
		printResults();
	}
	
	/**
	 * 
	 * @param filedir
	 */
	public void readFolder (String filedir)
	{
		// get names of files in folder
		filenames = getFilenames(filedir);
		//allocate storage for all images
		this.imageTable = new PlanarImage[filenames.length];
		// getThresholds must already have run, because these arrays are sized by trlow.length.
		this.nrofbands = new int[filenames.length];
		
		results_int_r = new long[filenames.length][trlow.length];
		results_int_g = new long[filenames.length][trlow.length];
		results_int_b = new long[filenames.length][trlow.length];

		for (int i=0; i<filenames.length; i++)
		{
			String orgloc = filedir + File.separator + filenames[i];
			// One image is held in memory for every accepted file, in the same order as the sorted
			// filenames.
			imageTable[i] = JAI.create("fileload",orgloc);
		}	 
	}	
	
	
	public void quantifyImage()
	{

		//////////////////////////
		// process files
		//////////////////////////
		for (int im = 0; im<filenames.length;im++){
		    //for each image check which parameters

			// get image size
			int save_w = imageTable[im].getWidth();
			int save_h = imageTable[im].getHeight();

			System.out.println("Calculating pixels in: "+ filenames[im]);

			//////////////////////////
			// set up arrays for saving all pixel value
			//////////////////////////
			int[] array_save_r = new int[(save_w*save_h)];
			int[] array_save_g = new int[(save_w*save_h)];
			int[] array_save_b = new int[(save_w*save_h)];

			
			//////////////////////////
			// get pixels
			//////////////////////////
			
			// get bufferedImage
			BufferedImage source = imageTable[im].getAsBufferedImage();

			// Get number of channels
			nrofbands[im] = source.getRaster().getNumBands();

			// report #bands
			if (nrofbands[im] < 2)
				System.out.println(filenames[im] + " has " + nrofbands[im]+ " channel");
			else
				System.out.println(filenames[im] + " has " + nrofbands[im]+ " channels");
			
			
			// Only exactly three bands are read as red, green and blue; a four-band image, for
			// example, is counted from band 0 alone and reported as single channel.
			if (nrofbands[im] == 3)
			{
				array_save_r = source.getRaster().getSamples(0,0,save_w,save_h,0,array_save_r);
				array_save_g = source.getRaster().getSamples(0,0,save_w,save_h,1,array_save_g);
				array_save_b = source.getRaster().getSamples(0,0,save_w,save_h,2,array_save_b);

				// add current to histograms
				for (int w = 0; w < array_save_r.length; w++)
				{
					int rval = array_save_r[w];
					int gval = array_save_g[w];
					int bval = array_save_b[w];

					// Ranges are checked independently, so overlapping ranges can each count one
					// sample: with 120-140 and 130-150, a value of 135 increments both.
					for (int j = 0; j<trhigh.length; j++)
					{
						if (rval >= trlow[j] && rval <= trhigh[j])
							results_int_r[im][j]++;
						
						if (gval >= trlow[j] && gval <= trhigh[j])
							results_int_g[im][j]++;
						
						if (bval >= trlow[j] && bval <= trhigh[j])
							results_int_b[im][j]++;
					}
				}
			}
			else
			{
			    array_save_r = source.getRaster().getSamples(0,0,save_w,save_h,0,array_save_r);

				// add current to histograms
				for (int w = 0; w < array_save_r.length; w++)
				{
					int rval = array_save_r[w];
					for (int j = 0; j<trhigh.length; j++)
						if (rval >= trlow[j] && rval <= trhigh[j])
							results_int_r[im][j]++;
				}
			}
		
		}
		
		// Runs once after all images are tallied.
		run_gc();
			
	}
	
	

	/**
	 * 
	 * @param dirname
	 * @return sorted names of the image files in the folder
	 */
	public String[] getFilenames(String dirname)
	{
	    File ff = new File(dirname);
	    
	    if(!ff.exists())
	    {
	        System.err.println("File (" + ff + ") does not exist!");
	        // Exits with status -1 instead of returning, so no later step runs on a bad path.
	        System.exit(-1);
	    }
	    
	    if(!ff.isDirectory())
	    {
	        System.err.println("File (" + ff + ") is not a directory!");
	        System.exit(-1);
	    }
	    Filterimage filter = new Filterimage(image_ext);
	    String[] files = ff.list(filter);        
	    // Sorting gives a fixed processing and output order; String order puts uppercase before
	    // lowercase names.
	    Arrays.sort(files);
	    return files;
	}


	
	public void getThresholds()
	{	

		// read thresholds from file
		System.out.println("Reading threshold file");
		FileReader fr = null;
		BufferedReader in = null;
		// The file is read twice: the first pass counts lines to size trlow and trhigh, and the
		// second pass parses them.
		try {
			fr = new FileReader(FILE_THRESHOLDS);
			in = new BufferedReader(fr);
			
			String s; 
			int linecounter = 0;
			int totallines = 0;
			while((s = in.readLine())!=null ) {
				totallines++;
			}
			fr.close();
			in.close();
			
			trlow = new int[totallines];
			trhigh = new int[totallines];

			fr = new FileReader(FILE_THRESHOLDS);
			in = new BufferedReader(fr);
			
			//get all lines and assign them to threshold arrays
			while((s = in.readLine())!=null ) {
				// For "120,140", trlow becomes 120 and trhigh 140. A line holding more than one
				// pair keeps the last pair. An empty line yields no tokens, leaving the range 0-0.
				StringTokenizer st = new StringTokenizer(s, ",");
				while (st.hasMoreTokens()) {
					try{
						// A single token, a non-number, or a token with spaces around it makes
						// parsing throw, which ends the program.
						trlow[linecounter] = Integer.parseInt(st.nextToken());
						trhigh[linecounter] = Integer.parseInt(st.nextToken());
			    	}catch(Exception ee){
						System.out.println("error in reading treshold file, line"+linecounter);
						// no thresholds will result in not working software
						System.exit(-1);
					}
				}
				System.out.println(trlow[linecounter] + "-" + trhigh[linecounter]);
				linecounter++; 
			}
			
		}catch(IOException ee){
			System.out.println("error in reading treshold file " + ee);
			System.exit(-1);

		}finally
		{ 
			// Both readers are closed in finally, so the file is also released when parsing fails.
			if (fr != null) 
				try{
					fr.close();
				}catch(IOException e)
					{
						e.printStackTrace();
						System.exit(-1);
					}
			
				
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					System.exit(-1);
				} 
			}
		}
			
	    
		System.out.println("");

	}

	
	public void printResults()
	{
		StringBuffer buf = new StringBuffer();
		
		// 		   thresholds
		//			|--------|	|--------|
		// colors	|	120-140	|	160-180	|
		// image -1 	4322		5432
		// 			23		33
		// 			123		40
		// image -2 	4		3
		// 			5		4
		// 			6		4

		//********************//
		// Print header
		//********************//
		buf.append("file_name");
		// print header
		for (int j = 0; j<trhigh.length; j++)
		{
			// Each header column is labelled "low-high", in the same order as the count columns
			// below it.
			buf.append("\t" + trlow[j]+"-"+trhigh[j]);
		}
		buf.append("\n");
		
		
		//********************//
		// Print results
		//********************//
		for (int im = 0; im<filenames.length;im++)
		{
		    //for each image check which parameters
			
		    if (nrofbands[im] == 3)
		    {
		    	 // red
		    	 buf.append(filenames[im]+" red channel");
		    	 // Rows for a three-band image follow a red, green, blue order, matching bands 0,
		    	 // 1 and 2.
		    	 for (int j = 0; j<trhigh.length; j++)
		    		 buf.append("\t"+ results_int_r[im][j]);
		    	 buf.append("\n");

		    	 // green
		    	 buf.append(filenames[im]+" green channel");
		    	 for (int j = 0; j<trhigh.length; j++)
		    		 buf.append("\t"+ results_int_g[im][j]);
		    	 buf.append("\n");

		    	 // blue
		    	 buf.append(filenames[im]+" blue channel");
		    	 for (int j = 0; j<trhigh.length; j++)
		    		 buf.append("\t"+ results_int_b[im][j]);
		    	 buf.append("\n");

		    }
			else
			{
				// single channel
				buf.append(filenames[im]+" single channel");
		    	 for (int j = 0; j<trhigh.length; j++)
		    		 buf.append("\t"+ results_int_r[im][j]);
		    	 buf.append("\n");
			}
		}
			
		
		//********************//
		// Produce results
		//********************//
		
		// append mode
		try {
	        // The true flag appends, so each run adds its own header and rows after those of
	        // earlier runs. A write failure only prints a message, and the console output below
	        // still appears.
	        BufferedWriter writer = new BufferedWriter(new FileWriter("results.txt", true));
	       	writer.write(buf.toString());
	        writer.close();
		} catch (IOException e) {
			System.err.println("Unable to write to file");
		}

		
		// write to console window
		System.out.println("");
		System.out.println("Results: ");
		System.out.println(buf.toString());
		
	}
	
	
	
		public static void run_gc()
	{
	    Runtime rt = Runtime.getRuntime();
	    long mem = rt.freeMemory();
	    // Garbage collection is requested only when free heap drops below 2,000,000 bytes.
	    if(mem < 2000000)
	    {
	        rt.gc();
	    }
	               
	}
}

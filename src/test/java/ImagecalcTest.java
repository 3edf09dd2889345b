/*
 * Runs Imagecalc in a child JVM whose working folder is a fresh temporary directory, then checks
 * what it leaves behind. Each test writes thresholds.txt and small one-row images there through
 * run and image, then inspects stdout, the exit status, err.log and results.txt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Imagecalc as its users do: in a child JVM, in a working folder of its own. */
class ImagecalcTest
{
	@TempDir
	Path dir;

	private String out, err;
	private int status;

	private void run(String thresholds, String... args) throws Exception
	{
		if (thresholds != null)
			Files.writeString(dir.resolve("thresholds.txt"), thresholds);
		// The first four slots hold the java launcher, the classpath flag, the test's own
		// classpath and the main class; the user arguments follow.
		String[] cmd = new String[args.length + 4];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "Imagecalc";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Stderr goes to a file so only the stdout pipe needs draining.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile())
				.redirectError(dir.resolve("err.log").toFile()).start();
		// Stdout is read fully before waitFor so the child cannot stall on a full pipe buffer.
		out = new String(p.getInputStream().readAllBytes());
		status = p.waitFor();
		err = Files.readString(dir.resolve("err.log"));
	}

	/** Writes a width x 1 image whose band b holds samples[b]. */
	private void image(String name, int type, int[]... samples) throws Exception
	{
		// Width comes from the first band's sample count and height is 1, so each band array lists
		// one row's samples.
		BufferedImage image = new BufferedImage(samples[0].length, 1, type);
		for (int b = 0; b < samples.length; b++)
			image.getRaster().setSamples(0, 0, samples[b].length, 1, b, samples[b]);
		String format = name.substring(name.lastIndexOf('.') + 1);
		// ImageIO.write returns false when no writer matches the extension, so the assertion
		// catches an unsupported format.
		assertTrue(ImageIO.write(image, format, dir.resolve(name).toFile()));
	}

	private String results() throws Exception
	{
		Path file = dir.resolve("results.txt");
		// Null means the program never created results.txt.
		return Files.exists(file) ? Files.readString(file) : null;
	}

	@Test
	void countsEachImageInNameOrderAndAppendsTheTable() throws Exception
	{
		image("b_gray.png", BufferedImage.TYPE_BYTE_GRAY, new int[] {130, 170, 200});
		image("a_rgb.tif", BufferedImage.TYPE_3BYTE_BGR,
				new int[] {120, 130}, new int[] {165, 0}, new int[] {140, 180});
		// Ranges are inclusive, e.g. blue {140,180} counts once in 120-140 and once in 160-180.
		// a_rgb.tif is listed before b_gray.png because files are taken in name order.
		run("120,140\n160,180\n", ".");
		String table = "file_name\t120-140\t160-180\n"
				+ "a_rgb.tif red channel\t2\t0\n"
				+ "a_rgb.tif green channel\t0\t1\n"
				+ "a_rgb.tif blue channel\t1\t1\n"
				+ "b_gray.png single channel\t1\t1\n";
		assertEquals(0, status, err);
		assertTrue(out.contains("Results: \n" + table), out);
		assertEquals(table, results());
	}

	@Test
	void withoutFolderPrintsUsage() throws Exception
	{
		run("120,140\n");
		assertTrue(out.contains("Usage: Imagecalc <folder>"), out);
		assertEquals(null, results());
	}

	@Test
	void folderErrorsEndWithStatusMinusOne() throws Exception
	{
		run("120,140\n", "missing");
		// The exit status of -1 is observed as 255, its low byte.
		assertEquals(255, status);
		assertTrue(err.contains("File (missing) does not exist!"), err);
		run("120,140\n", "thresholds.txt");
		assertEquals(255, status);
		assertTrue(err.contains("File (thresholds.txt) is not a directory!"), err);
	}

	@Test
	void thresholdErrorsEndWithStatusMinusOneAndNoResults() throws Exception
	{
		image("gray.png", BufferedImage.TYPE_BYTE_GRAY, new int[] {130});
		run(null, ".");
		assertEquals(255, status, err);
		assertTrue(out.contains("error in reading treshold file java.io.FileNotFoundException"), out);
		// The space after the comma makes the first line, line0, fail to parse.
		run("120, 140\n", ".");
		assertEquals(255, status);
		assertTrue(out.contains("error in reading treshold file, line0"), out);
		assertEquals(null, results());
	}

	@Test
	void inclusiveOverlappingRangesOnBandZeroOfRgbaAndASecondHeader() throws Exception
	{
		// In band 0, 120 and 140 fall in 120-140, and 140 and 160 fall in 140-160, so the shared
		// 140 counts in both ranges.
		int[] other = {140, 140, 140, 140, 140};
		image("rgba.png", BufferedImage.TYPE_INT_ARGB,
				new int[] {119, 120, 140, 160, 161}, other, other, new int[] {255, 255, 255, 255, 255});
		run("120,140\n140,160\n", ".");
		// The second run appends its own header and row, so results.txt holds the table twice.
		run("120,140\n140,160\n", ".");
		assertTrue(out.contains("rgba.png has 4 channels"), out);
		String table = "file_name\t120-140\t140-160\nrgba.png single channel\t2\t2\n";
		assertEquals(table + table, results());
	}

	@Test
	void filterAcceptsSuffixesIgnoringCase()
	{
		Filterimage filter = new Filterimage(new String[] {"TIF", "png", " "});
		assertTrue(filter.accept(null, "a.tif"));
		assertTrue(filter.accept(null, "B.PNG"));
		assertFalse(filter.accept(null, "notes.txt"));
		// With no suffixes, no name is accepted.
		assertFalse(new Filterimage(new String[0]).accept(null, "a.tif"));
	}
}

// Stand-in for the JAI library (javax.media.jai), which no registry serves: only the "fileload"
// operation that Imagecalc calls, read through javax.imageio.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI
{
	private JAI() {}

	/** Loads the file named by param; the image keeps its own bands and sample values. */
	public static PlanarImage create(String opName, Object param)
	{
		if (!"fileload".equalsIgnoreCase(opName))
			throw new IllegalArgumentException("Operation not supported: " + opName);
		BufferedImage image;
		try {
			image = ImageIO.read(new File(param.toString()));
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read image " + param, e);
		}
		if (image == null)
			throw new IllegalArgumentException("No reader for image " + param);
		return new PlanarImage(image);
	}
}

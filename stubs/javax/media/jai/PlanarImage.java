// Stand-in for the JAI library (javax.media.jai), which no registry serves: an image loaded by
// JAI.create, with the members Imagecalc calls.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class PlanarImage
{
	private final BufferedImage image;

	PlanarImage(BufferedImage image)
	{
		this.image = image;
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}

	public BufferedImage getAsBufferedImage()
	{
		return image;
	}
}

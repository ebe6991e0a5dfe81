/*
 * Pair of integer width and height, used as the zoom picture's dimensions.
 */
package remote.iWatchDVR.Type;

public class Size
{
	public int width;
	public int height;

	public Size(int w, int h)
	{
		width = w;
		height = h;
	}
}

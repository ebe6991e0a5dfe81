/*
 * Builds one float array of line segments for the renderer, four coordinates per segment and two
 * segments per pane, and returns the renderer's result.
 */
package remote.iWatchDVR;

/**
 * Draws the borders between the panes of a visual: each pane's right and bottom edge.
 */
public class SimpleVisualDrawing
{
	/**
	 * False while there is no visual or the renderer has no surface yet.
	 */
	public boolean draw(NativeGLRender render, View[] visual)
	{
		if (visual == null || render.getViewPortWidth() <= 0)
			return false;
		float[] lines = new float[visual.length * 8];
		int i = 0;
		for (View v : visual) {
			float r = v.X() + v.Width(), b = v.Y() + v.Height();
			// A 100x50 pane at 0,0 gives the right edge 100,0 to 100,50 and the bottom edge 0,50
			// to 100,50.
			float[] edges = { r, v.Y(), r, b, v.X(), b, r, b };
			System.arraycopy(edges, 0, lines, i, 8);
			i += 8;
		}
		return render.drawLines(lines);
	}
}

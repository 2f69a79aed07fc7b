package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>MainCanvas</code> class that extends from Canvas class, it is the
 * base class for rendering, painting and capturing key pressed events.
 */

public class MainCanvas extends Canvas
{

	/**
	 * Reference to the global {@link MainController}.
	 */
	protected MainController app;
	private Image buffer;
	private Graphics bufferGraphics;
	private int canvasWidth;
	private int canvasHeight;


	/**
	 * Creates a new instance of the {@link MainCanvas} class.
	 *
	 * @param App
	 * 	Global application object {@link MainController}.
	 */
	public MainCanvas(MainController App)
	{

		// Enable full screen mode
		this.setFullScreenMode(true);
		
		this.app = App;
		// The off-screen buffer has a fixed size of 176 by 208, whatever the real canvas size.
		canvasWidth = 176;
		canvasHeight= 208;
		
		// Only built when the platform does not double-buffer; paint then draws to it and copies
		// it to the screen in one go, avoiding flicker.
		if (! isDoubleBuffered())
		{
			buffer= Image.createImage(canvasWidth,canvasHeight);
			bufferGraphics= buffer.getGraphics();
		}
	}
	
	public int getCanvasWidth()
	{
		return canvasWidth;
	}
	
	public int getCanvasHeight()
	{
		return canvasHeight;
	}

	/**
	 * Method corresponding to Canvas abstract method. Call painting from
	 * global {@link MainController} object.
	 *
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g)
	{

		if (app != null)
		{
			if (isDoubleBuffered())
			{
				app.paint(g);
			}
			else
			{
				app.paint(bufferGraphics);
				g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT); 
			}
		}
	}

	/**
	 * Method corresponding to Canvas abstract method. Pass key pressed events
	 * to global {@link MainController} object.
	 *
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected void keyPressed(int keyCode)
	{
		if (app != null)
		{
			app.handleKeyPressed(keyCode);
		}
	}

	/**
	 * Method corresponding to Canvas abstract method. Pass key released events
	 * to global {@link MainController} object.
	 *
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	protected void keyReleased(int keyCode)
	{
		if (app != null)
		{
			app.handleKeyReleased(keyCode);
		}
	}

	/**
	 * Method corresponding to Canvas abstract method. Pass key repeated events
	 * to global {@link MainController} object.
	 *
	 * @see javax.microedition.lcdui.Canvas#keyRepeated(int)
	 */
	protected void keyRepeated(int keyCode)
	{
		if (app != null)
		{
			app.handleKeyHeld(keyCode);
		}
	}

	/**
	 * Left empty, so size changes do not update the fixed canvas width and height.
	 */
	protected void sizeChanged(int w, int h) {
	}
}

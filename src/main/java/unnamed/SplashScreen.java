/*
 * Splash canvas that fills the screen with one colour and centres the splash image when it loads.
 * Building it schedules a reminder task three seconds later, and a static accessor exposes its
 * controller.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends MainCanvas
{
  public SplashScreen(MainController paramMainController)
  {
    super(paramMainController);
    new Timer().schedule(new ReminderTask(this), 3000L);
  }

  public void paint(Graphics paramGraphics)
  {
    paramGraphics.setColor(16737792);
    paramGraphics.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
    Image localImage = this.app.getMediaHelper().loadImage("splash");
    if (localImage != null)
      paramGraphics.drawImage(localImage, this.app.getCanvasWidth() / 2, this.app.getCanvasHeight() / 2, 3);
  }

  static MainController getMainUiOf(SplashScreen paramSplashScreen)
  {
    return paramSplashScreen.app;
  }
}

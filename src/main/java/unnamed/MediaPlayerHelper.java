/*
 * Plays bundled AMR voice clips, draws gradient bars, picks fonts and sizes, and probes the device
 * for camera snapshot and audio capture support. Playback state lives in the static player and
 * playing fields, so every instance drives the same Player. play() runs loadPlayer, setVolume and
 * startPlayer in that order, and playerUpdate clears the playing flag when playback ends. The bar
 * drawers cache gradient arrays in static fields, while the snapshot helpers parse the
 * video.snapshot.encodings system property into "encoding=...&width=...&height=..." strings. The
 * capture checks query Manager and may push the chosen content type into MainController.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MediaPlayerHelper implements PlayerListener {

	// FONTS
	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font boldFont = Font.getFont(defaultFont.getFace(),
			Font.STYLE_BOLD, defaultFont.getSize());
	public static final Font smallFont = Font.getFont(defaultFont.getFace(),
			defaultFont.getStyle(), Font.SIZE_SMALL);
	public static final Font smallBoldFont = Font.getFont(defaultFont.getFace(),
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(defaultFont.getFace(),
			defaultFont.getStyle(), Font.SIZE_LARGE);
	public static final Font largeBoldFont = Font.getFont(defaultFont.getFace(),
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	// GRADIENT ARRAYS
	private static int[] orangeGradient = null;
	private static int[] spareGradient = null;
	/**
	 * Cached gradient arrays; each one is rebuilt by its bar drawer when its length does not match
	 * the length that call needs.
	 */
	private static int[] blueGradient = null;
	private static int[] greyGradient = null;
	private static int[] altOrangeGradient = null;

	/**
	 * Filled lazily on the first getMonthName call.
	 */
	private static String[] monthNames;

	// FONT SPANS
	public static final int defaultFontSpan = (defaultFont.getHeight() * 3) / 4 + 1;
	/**
	 * Each span is three quarters of the font height plus one, except smallFontSpan, which has no
	 * plus one; a height of 16 gives a span of 13.
	 */
	public static final int boldFontSpan = (boldFont.getHeight() * 3) / 4 + 1;
	public static final int smallFontSpan = (smallFont.getHeight() * 3) / 4;
	public static final int smallBoldFontSpan = (smallBoldFont.getHeight() * 3) / 4 + 1;
	public static final int largeFontSpan = (largeFont.getHeight() * 3) / 4 + 1;
	public static final int largeBoldFontSpan = (largeBoldFont.getHeight() * 3) / 4 + 1;

	/**
	 * Resource name of the clip last loaded, set only after realize succeeds and cleared by
	 * release().
	 */
	private String fileName;
	/**
	 * Static, so it is shared by every instance; loadPlayer releases whatever player is already
	 * held before creating a new one.
	 */
	private static Player player;
	/**
	 * Set by startPlayer once start() returns, and cleared by loadPlayer or by a terminal event in
	 * playerUpdate; stop() leaves it unchanged.
	 */
	private static boolean playing;
	/**
	 * Set only by play(), and consumed by playerUpdate so the player is released when playback
	 * ends.
	 */
	private boolean releaseOnStop = false;

	/**
	 * Loaded lazily by getWaitIcon.
	 */
	private Image waitIcon;

	/**
	 * Wraps the name as "/name.png", so "dialog-wait" loads "/dialog-wait.png"; an IOException
	 * yields null.
	 */
	public Image loadImage(String s) {
		Image image = null;
		try {
			image = Image.createImage("/" + s + ".png");
		} catch (IOException e) {
		}
		return image;
	}

	/**
	 * releaseOnStop is set first so the end of this playback releases the player, and loading
	 * comes before setVolume because setVolume does nothing without a player.
	 */
	public void play(String str, int volume) {
		releaseOnStop = true;
		loadPlayer(str);
		setVolume(volume);
		startPlayer();
	}

	/**
	 * Reads "/name.amr" from the resources as "audio/amr", registers this object as the listener
	 * and realizes the player. Media and IO errors are swallowed; if createPlayer fails, player
	 * stays null because the old one was already released.
	 */
	public void loadPlayer(String voiceMessage) {
		if (playing) {
			stop();
			playing = false;
		}

		if (player != null)
			release();

		InputStream inputstream = null;
		String s = null;
		String str = "/" + voiceMessage + ".amr";
		s = "audio/amr";
		if (str != null)
			try {
				inputstream = getClass().getResourceAsStream(str);
				player = Manager.createPlayer(inputstream, s);
				player.addPlayerListener(this);
				player.realize();
				fileName = voiceMessage;
			} catch (MediaException mediaexception) {
			} catch (IOException ioexception) {
			}
	}

	/**
	 * Deallocates before closing, then nulls the field so a second call only clears fileName.
	 */
	public void release() {
		fileName = null;
		if (player != null) {
			player.deallocate();
			player.close();
			player = null;
		}
	}

	/**
	 * Silently does nothing when there is no player or the player offers no VolumeControl; MMAPI
	 * levels run from 0 to 100.
	 */
	public void setVolume(int volume) {
		if (player != null) {
			VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
			if (volumecontrol != null)
				volumecontrol.setLevel(volume);
		}
	}

	/**
	 * The playing guard stops a second start on a running player; if start throws, playing stays
	 * false.
	 */
	public void startPlayer() {
		try {
			if (player != null && !playing) {
				player.start();
				playing = true;
			}
		} catch (MediaException mediaexception) {
		}
	}

	/**
	 * The playing flag is left to the "stopped" event handled in playerUpdate.
	 */
	public void stop() {
		try {
			if (player != null)
				player.stop();
		} catch (MediaException mediaexception) {
		}
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * A stopped, error, endOfMedia or deviceUnavailable event from the current player clears the
	 * playing flag. If play()
	 * requested it, the player is also released, and only once, because the flag is reset first.
	 */
	public void playerUpdate(Player player, String s, Object obj) {
		// The parameter shadows the static field, so this compares the event's source with the
		// current player and ignores events from any other player.
		if (player != MediaPlayerHelper.player)
			return;
		if (s.equals("stopped") || s.equals("error") || s.equals("endOfMedia")
				|| s.equals("deviceUnavailable")) {
			playing = false;
			if (releaseOnStop) {
				releaseOnStop = false;
				release();
			}
		}
	}

	/**
	 * length must be at least 2, because fillGradient divides by length - 1 and writes index 0.
	 */
	public static final int[] createGradient(int startColour, int endColour, int length) {
		int gradient[] = new int[length];
		fillGradient(startColour, endColour, gradient);
		return gradient;
	}

	// Interpolates each ARGB channel in 8.8 fixed point from startColour to endColour.
	private static void fillGradient(int startColour, int endColour, int gradient[]) {
		int length = gradient.length;
		int startAlpha = startColour >>> 24;
		int startRed = startColour >>> 16 & 0xff;
		int startGreen = startColour >>> 8 & 0xff;
		int startBlue = startColour & 0xff;
		int endAlpha = endColour >>> 24;
		int endRed = endColour >>> 16 & 0xff;
		int endGreen = endColour >>> 8 & 0xff;
		int endBlue = endColour & 0xff;
		// Example from 0xFF9900 to 0xFF6600 with length 4: green step is ((0x66 - 0x99) << 8) / 3
		// = -4352, so green runs 0x9900, 0x8800, 0x7700, 0x6600. Division truncates, so the last
		// entry equals endColour only when each difference times 256 divides evenly.
		int stepAlpha = ((endAlpha - startAlpha) << 8) / (length - 1);
		int stepRed = ((endRed - startRed) << 8) / (length - 1);
		int stepGreen = ((endGreen - startGreen) << 8) / (length - 1);
		int stepBlue = ((endBlue - startBlue) << 8) / (length - 1);
		int alpha = startAlpha << 8;
		int red = startRed << 8;
		int green = startGreen << 8;
		int blue = startBlue << 8;
		gradient[0] = startColour;
		for (int index = 1; index < length; index++) {
			alpha += stepAlpha;
			red += stepRed;
			green += stepGreen;
			blue += stepBlue;
			// Each channel is 8.8 fixed point, so alpha << 16 puts its integer part in bits 24-31,
			// red << 8 lands in 16-23, green's integer part already sits in 8-15, and blue >>> 8
			// drops its fraction.
			gradient[index] = (alpha << 16 & 0xff000000) | (red << 8 & 0xff0000)
					| (green & 0xff00) | (blue >>> 8);
		}
	}

	/**
	 * Draws one full-width horizontal line per gradient entry. A borderColour of -1 means no
	 * border; any other value draws a top line in that colour and pushes the rows down one pixel,
	 * so a gradient of height - 1 entries fills exactly height rows.
	 */
	public static void drawGradientRows(Graphics g, int x, int y, int width,
			int height, int borderColour, int gradient[]) {

		int fixedDrawOffset = 0;

		if (borderColour != -1) {
			g.setColor(borderColour);
			g.drawLine(x, y, x + (width - 1), y);

			fixedDrawOffset = 1;
		}

		for (int i = 0; i < gradient.length; i++) {
			g.setColor(gradient[i]);
			if (borderColour != -1)
				g.drawLine(x, y + i + fixedDrawOffset, x + (width - 1), y + i
						+ fixedDrawOffset);
			else
				g.drawLine(x, y + i + fixedDrawOffset, x + (width - 1), y + i
						+ fixedDrawOffset);
		}
	}

	/**
	 * Draws the gradient rows and then one line in baseColour at y + gradient.length; with height
	 * - 1 entries the whole bar is height rows.
	 */
	public static void drawGradientRowsWithBase(Graphics g, int x, int y,
			int width, int height, int baseColour, int gradient[]) {
		int i;
		for (i = 0; i < gradient.length; i++) {
			g.setColor(gradient[i]);
			g.drawLine(x, y + i, x + (width - 1), y + i);
		}

		g.setColor(baseColour);
		g.drawLine(x, y + i, x + (width - 1), y + i);
	}

	/**
	 * Shares orangeGradient with drawOrangeBarWithBase; both use the same colours and length, so
	 * alternating calls at one height reuse the array.
	 */
	public static void drawOrangeBar(Graphics g, int x, int y, int width,
			int height) {
		if (orangeGradient == null || orangeGradient.length != height - 1) {
			if (orangeGradient != null)
				orangeGradient = null;

			orangeGradient = MediaPlayerHelper.createGradient(0xFF9900,
					0xFF6600, height - 1);
		}

		drawGradientRows(g, x, y, width, height, 0xCD3400, orangeGradient);
	}

	public static void drawOrangeBarWithBase(Graphics g, int x, int y,
			int width, int height) {
		if (orangeGradient == null || orangeGradient.length != height - 1) {
			if (orangeGradient != null)
				orangeGradient = null;

			orangeGradient = MediaPlayerHelper.createGradient(0xFF9900,
					0xFF6600, height - 1);
		}

		drawGradientRowsWithBase(g, x, y, width, height, 0xCD3400,
				orangeGradient);
	}

	/**
	 * Same layout as drawOrangeBar, with a blue ramp and a border in the ramp's end colour.
	 */
	public static void drawClampedBlueBar(Graphics g, int x, int y, int width,
			int height) {
		if (blueGradient == null || blueGradient.length != height - 1) {
			if (blueGradient != null)
				blueGradient = null;

			blueGradient = MediaPlayerHelper.createGradient(0x6699CC,
					0x336699, height - 1);
		}

		// Clamps only the width, to the screen width minus the scrollbar width; x is not taken
		// into account.
		if (width > MainController.getDisplayedScreenWidth() - BaseScreen.getScrollbarWidth())
			width = MainController.getDisplayedScreenWidth() - BaseScreen.getScrollbarWidth();
		drawGradientRows(g, x, y, width, height, 0x336699, blueGradient);
	}

	/**
	 * With fixedOffsets, a top line in bottomColour plus height - 1 rows; without it, height rows
	 * and no border. A new gradient is built on each call, so height must be at least 3 or 2
	 * respectively.
	 */
	public static void drawGradientBar(Graphics g, int x, int y, int width,
			int height, int topColour, int bottomColour, boolean fixedOffsets) {
		if (fixedOffsets)
			drawGradientRows(g, x, y, width, height, bottomColour,
					createGradient(topColour, bottomColour, height - 1));
		else
			drawGradientRows(g, x, y, width, height, -1,
					createGradient(topColour, bottomColour, height));
	}

	/**
	 * 1 maps to small, 2 to default and 3 to large; any other value returns null.
	 */
	public static Font getFontForSize(int fontSize) {
		if (fontSize == 1)
			return MediaPlayerHelper.smallFont;
		else if (fontSize == 2)
			return MediaPlayerHelper.defaultFont;
		else if (fontSize == 3)
			return MediaPlayerHelper.largeFont;
		return null;
	}

	/**
	 * Same mapping as getFontForSize, with the bold variants.
	 */
	public static Font getBoldFontForSize(int fontSize) {
		if (fontSize == 1)
			return MediaPlayerHelper.smallBoldFont;
		else if (fontSize == 2)
			return MediaPlayerHelper.boldFont;
		else if (fontSize == 3)
			return MediaPlayerHelper.largeBoldFont;
		return null;
	}

	/**
	 * Matches by reference, so only these exact Font instances are recognised; any other font,
	 * null included, gets smallBoldFontSpan.
	 */
	public static int getFontSpan(Font font) {
		int fontSpan = MediaPlayerHelper.defaultFontSpan;
		if (font == MediaPlayerHelper.defaultFont)
			fontSpan = MediaPlayerHelper.defaultFontSpan;
		else if (font == MediaPlayerHelper.boldFont)
			fontSpan = MediaPlayerHelper.boldFontSpan;
		else if (font == MediaPlayerHelper.largeFont)
			fontSpan = MediaPlayerHelper.largeFontSpan;
		else if (font == MediaPlayerHelper.largeBoldFont)
			fontSpan = MediaPlayerHelper.largeBoldFontSpan;
		else if (font == MediaPlayerHelper.smallFont)
			fontSpan = MediaPlayerHelper.smallFontSpan;
		else
			fontSpan = MediaPlayerHelper.smallBoldFontSpan;

		return fontSpan;
	}

	/**
	 * Prefers the size BaseScreen has already computed; otherwise reads stored settings and falls
	 * back to 1 when none exist.
	 */
	public static int getFontSize() {
		if (BaseScreen.isFontSizeComputed())
			return BaseScreen.getFontSize();
		else {
			int fontSize = 1;
			AppSettings app = RecordStorage.loadSettings();
			if (app != null)
				fontSize = RecordStorage.loadSettings().fontSize;

			// A stored 0 is treated as unset and mapped to 1.
			if (fontSize == 0) {
				fontSize = 1;
			}

			return fontSize;
		}
	}

	/**
	 * Same fallback chain as getFontSize, using ResizableList and the menuFontSize setting.
	 */
	public static int getMenuFontSize() {
		if (ResizableList.isSizeComputed())
			return ResizableList.getMenuFontSize();
		else {
			int iconSize = 1;
			AppSettings app = RecordStorage.loadSettings();
			if (app != null)
				iconSize = RecordStorage.loadSettings().menuFontSize;

			if (iconSize == 0) {
				iconSize = 1;
			}

			return iconSize;
		}
	}

	/**
	 * Draws one vertical line per gradient entry, each height pixels tall, so the bar is
	 * gradient.length columns wide.
	 */
	public static void drawVerticalBars(Graphics g, int x, int y, int width,
			int height, int gradient[]) {
		for (int i = 0; i < gradient.length; i++) {
			g.setColor(gradient[i]);
			g.drawLine(x + i, y, x + i, y + height - 1);
		}
	}

	/**
	 * Colour mode 0 selects a grey ramp; any other value selects an orange ramp from 0xFF6600 to
	 * 0xFF9900. A new array of width entries is made whenever the cached one's length differs from
	 * width - 1, and the array drawn is stored back into that mode's field.
	 */
	public static void drawTwoToneBar(Graphics g, int x, int y, int width,
			int height, int colourMode) {
		int gradient[] = null;
		int topColour;
		int bottomColour;
		if (colourMode == 0) {
			gradient = greyGradient;
			topColour = 0x777777;
			bottomColour = 0x999999;
		} else {
			gradient = altOrangeGradient;
			topColour = 0xFF6600;
			bottomColour = 0xFF9900;
		}

		if (gradient == null || gradient.length != width - 1) {
			if (gradient != null) {
				gradient = null;

				if (colourMode == 0)
					greyGradient = null;
				else
					altOrangeGradient = null;
			}

			gradient = MediaPlayerHelper.createGradient(topColour, bottomColour, width);
		}

		if (colourMode == 0)
			greyGradient = gradient;
		else
			altOrangeGradient = gradient;

		drawVerticalBars(g, x, y, width, height, gradient);
	}

	/**
	 * Takes a 0-based month index; values outside 0 to 11 throw ArrayIndexOutOfBoundsException.
	 */
	public static String getMonthName(int i) {
		if (monthNames == null) {
			monthNames = new String[12];
			monthNames[0] = "Janv. Janvier";
			monthNames[1] = "F\u00e9v. F\u00e9vrier";
			monthNames[2] = "Mars";
			monthNames[3] = "Avril";
			monthNames[4] = "Mai";
			monthNames[5] = "Juin";
			monthNames[6] = "Juil.  Juillet";
			monthNames[7] = "Ao\u00fbt";
			monthNames[8] = "Sept. Septembre";
			monthNames[9] = "Oct. Octobre";
			monthNames[10] = "Nov. Novembre";
			monthNames[11] = "D\u00e9c. D\u00e9cembre";
		}
		return monthNames[i];
	}

	private static Image cachedImage;

	/**
	 * Returns cachedImage if it is set. Otherwise it makes a mutable image of width
	 * image.getWidth() / i and full height, then draws the source at its top-left, so only the
	 * source's left part appears; a 90x30 image with i = 3 gives its left 30x30. An i of 0 throws
	 * ArithmeticException.
	 */
	public static Image scaleImage(Image image, int i) {

		if (cachedImage != null)
			return cachedImage;

		if (image != null) {
			int height = image.getHeight();
			Image scaledImage = Image.createImage(image.getWidth() / i, height);
			Graphics graphics = scaledImage.getGraphics();

			graphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
			return scaledImage;
		} else {
			return null;
		}
	}

	/**
	 * Support is judged only by whether the property is present.
	 */
	public static boolean isSnapshotSupported() {
		if (System.getProperty("video.snapshot.encodings") == null)
			return false;
		else
			return true;
	}

	/**
	 * Needs the property to be present. It prefers png, then jpg, then jpeg, and returns the
	 * trimmed text after that "encoding=" marker up to the next one. For "encoding=jpeg&width=160
	 * encoding=png&width=320" it returns "png&width=320".
	 */
	public static String getSnapshotEncoding() {
		String snapshotEncoding = "encoding=";

		String encodings = System.getProperty("video.snapshot.encodings");

		int startIndex = encodings.indexOf(snapshotEncoding);

		if (encodings.indexOf("png") != -1) {
			startIndex = encodings.indexOf(snapshotEncoding + "png");
			if (startIndex == -1)
				startIndex = encodings.indexOf(snapshotEncoding + "image/png");
		} else if (encodings.indexOf("jpg") != -1) {
			startIndex = encodings.indexOf(snapshotEncoding + "jpg");
			if (startIndex == -1)
				startIndex = encodings.indexOf(snapshotEncoding + "image/jpg");
		} else if (encodings.indexOf("jpeg") != -1) {
			startIndex = encodings.indexOf(snapshotEncoding + "jpeg");
			if (startIndex == -1)
				startIndex = encodings.indexOf(snapshotEncoding + "image/jpeg");
		}

		int endIndex = encodings.indexOf(snapshotEncoding, startIndex
				+ snapshotEncoding.length());

		if (endIndex == -1)
			return encodings.substring(startIndex + snapshotEncoding.length())
					.trim();
		else
			return encodings.substring(startIndex + snapshotEncoding.length(),
					endIndex).trim();
	}

	/**
	 * Matching ignores case, and anything other than jpg, jpeg or gif falls back to "png".
	 */
	public static String getImageFormat(String encoding) {
		if (encoding.toLowerCase().indexOf("jpg") != -1
				|| encoding.toLowerCase().indexOf("jpeg") != -1)
			return "jpg";
		else if (encoding.toLowerCase().indexOf("gif") != -1)
			return "gif";
		else
			return "png";
	}

	/**
	 * The returned array always starts with a null entry, followed by encoding strings. A missing
	 * property or any exception gives null.
	 */
	public static String[] getSnapshotEncodings(MainController controller) {
		Player player = null;
		try {
			String encodings = System.getProperty("video.snapshot.encodings");
			if (encodings != null) {
				Vector sizes = new Vector();

				if (encodings.indexOf("png") != -1) {
					collectEncodings(encodings, sizes, "png");
				} else {
					String snapshotEncoding = getSnapshotEncoding();
					String encoding = null;
					if (snapshotEncoding.indexOf("&") != -1) {
						encoding = snapshotEncoding.substring(0, snapshotEncoding
								.indexOf("&"));
					} else {
						encoding = snapshotEncoding.substring(0);
					}

					collectEncodings(encodings, sizes, encoding);

				}

				// A single collected entry is dropped, so the result is just {null}.
				if (sizes.size() == 1) {
					sizes.removeAllElements();

					sizes.insertElementAt(null, 0);
					String[] sizeDisplay = new String[sizes.size()];
					sizes.copyInto(sizeDisplay);
					sizes = null;
					return sizeDisplay;
				} else if (sizes.size() > 0) {
					sizes.insertElementAt(null, 0);
					String[] sizeDisplay = new String[sizes.size()];
					sizes.copyInto(sizeDisplay);
					sizes = null;
					return sizeDisplay;
				} else {
					// With nothing listed in the property, sizes are derived from a hidden camera
					// player instead; the finally block closes that player on every path.
					String snapshotEncoding = getSnapshotEncoding();

					try {
						try {
							// Tries the image capture locator first and falls back to video
							// capture.
							player = Manager.createPlayer("capture://image");
						} catch (Exception e) {
							player = Manager.createPlayer("capture://video");
						}

						player.realize();
						VideoControl videoControl = (VideoControl) player
								.getControl("VideoControl");
						if (videoControl == null)
							return null;

						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
								controller.getCanvas());

						videoControl.setVisible(false);

						addSnapshotSizes(sizes, snapshotEncoding, videoControl);

						if (sizes.size() > 0) {
							sizes.insertElementAt(null, 0);
							String[] sizeDisplay = new String[sizes.size()];
							sizes.copyInto(sizeDisplay);
							return sizeDisplay;
						} else {
							return null;
						}
					} catch (IOException ioe) {
					} catch (MediaException me) {
					} finally {
						if (player != null) {
							player.close();
							player = null;
						}
					}
				}
			} else
				return null;
		} catch (Exception ex) {
			return null;
		}

		return null;
	}

	/**
	 * Adds the native size first, then each doubling whose larger side stays at or below 640, then
	 * each halving that stays at or above 160. For 176x144 this gives 176x144 and 352x288; for
	 * 640x480 it gives 640x480, 320x240 and 160x120.
	 */
	private static void addSnapshotSizes(Vector positionMap,
			String snapshotEncoding, VideoControl videoControl) {
		int sourceWidth = videoControl.getSourceWidth();
		int sourceHeight = videoControl.getSourceHeight();

		int maxSourceDimension = sourceWidth;
		if (sourceHeight > sourceWidth)
			maxSourceDimension = sourceHeight;

		int minMaxImageSize = 640;
		int maxMinImageSize = 160;

		positionMap.addElement("encoding=" + snapshotEncoding + "&width="
				+ sourceWidth + "&height=" + sourceHeight);

		int scaledMaxDimension = maxSourceDimension;
		int scaledWidth = sourceWidth;
		int scaledHeight = sourceHeight;
		// The > 0 test stops this loop from spinning forever on a zero source size.
		while (scaledMaxDimension > 0 && scaledMaxDimension <= minMaxImageSize) {
			scaledMaxDimension *= 2;
			scaledWidth *= 2;
			scaledHeight *= 2;

			if (scaledMaxDimension <= minMaxImageSize)
				positionMap.addElement("encoding=" + snapshotEncoding + "&width="
						+ scaledWidth + "&height=" + scaledHeight);
		}

		scaledMaxDimension = maxSourceDimension;
		scaledWidth = sourceWidth;
		scaledHeight = sourceHeight;
		while (scaledMaxDimension >= maxMinImageSize) {
			scaledMaxDimension /= 2;
			scaledWidth /= 2;
			scaledHeight /= 2;

			if (scaledMaxDimension >= maxMinImageSize)
				positionMap.addElement("encoding=" + snapshotEncoding + "&width="
						+ scaledWidth + "&height=" + scaledHeight);
		}
	}

	/**
	 * Splits the property at each "encoding=" marker and keeps segments whose text starts with
	 * encodingType, so "image/png" segments do not match "png". For
	 * "encoding=png&width=320&height=240" it adds "encoding=png&width=320&height=240"; segments
	 * lacking width= or height= are skipped.
	 */
	private static void collectEncodings(String encodings, Vector positionMap,
			String encodingType) {
		String snapshotEncoding = "encoding=";
		int globalIndex = 0;
		int nestedIndex = 0;
		while ((globalIndex = encodings.indexOf(snapshotEncoding, nestedIndex)) != -1) {
			nestedIndex = encodings.indexOf(snapshotEncoding, globalIndex
					+ snapshotEncoding.length());

			String scanSubstr = null;
			if (nestedIndex == -1)
				scanSubstr = encodings.substring(
						globalIndex + snapshotEncoding.length()).trim();
			else
				scanSubstr = encodings.substring(
						globalIndex + snapshotEncoding.length(), nestedIndex).trim();

			if (scanSubstr.startsWith(encodingType)) {
				int widthIndex = scanSubstr.indexOf("width=");
				int heightIndex = scanSubstr.indexOf("height=");

				if (widthIndex != -1 && heightIndex != -1) {

					String width = readDigits(scanSubstr, widthIndex + "width=".length());
					String height = readDigits(scanSubstr, heightIndex
							+ "height=".length());

					positionMap.addElement(snapshotEncoding + encodingType
							+ "&width=" + width + "&height=" + height);
				}
			}

			// Without this break, nestedIndex of -1 would restart the search at index 0 and loop
			// forever.
			if (nestedIndex == -1)
				break;
		}
	}

	/**
	 * Collects ASCII digits from startIndex up to the first non-digit; "320&height" gives "320",
	 * and no leading digit gives "".
	 */
	public static String readDigits(String input, int startIndex) {
		StringBuffer sb = new StringBuffer();
		for (int i = startIndex; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
			else
				break;
		}
		String toReturn = sb.toString();
		sb = null;
		return toReturn;
	}

	/**
	 * If the image fails to load, the field stays null and the load is retried on the next call.
	 */
	public Image getWaitIcon() {
		if (waitIcon == null)
			waitIcon = loadImage("dialog-wait");

		return waitIcon;
	}

	/**
	 * Any RuntimeException from the Manager query is reported as no capture support.
	 */
	public static boolean isCaptureSupported() {
		boolean captureOK = false;
		try {
			captureOK = hasAmrCapture("capture");
		} catch (RuntimeException re) {
		}
		return captureOK;
	}

	/**
	 * An exact "audio/amr" type returns true and, for the "capture" locator only, is stored as
	 * MainController's input text. Failing that, a generic "audio" type stores "audio" and also
	 * returns true, whatever the locator.
	 */
	private static boolean hasAmrCapture(String locator) {
		boolean hasAmr = false;

		String[] types = Manager.getSupportedContentTypes(locator);
		boolean hasAudio = false;
		if (types != null) {
			for (int i = 0; i < types.length; ++i) {
				if (types[i].equals("audio")) {
					hasAudio = true;
				} else if (types[i].equals("audio/amr")) {
					hasAmr = true;
					if (locator != null && locator.equals("capture"))
						MainController.getInstance().setInputText(types[i]);
					break;
				}
			}

			if (!hasAmr && hasAudio) {
				MainController.getInstance().setInputText("audio");
				hasAmr = true;
			}
		}

		return hasAmr;
	}

	/**
	 * First calls hasAmrCapture with a null locator, which can set the input text as a side
	 * effect. It then returns true if any protocol for "audio/amr" is not "capture".
	 */
	public static boolean hasNonCaptureAmrProtocol() {
		boolean hasNonCapture = false;
		try {
			if (hasAmrCapture(null)) {

				String[] supportedProtocols = Manager
						.getSupportedProtocols("audio/amr");
				if (supportedProtocols != null && supportedProtocols.length > 0) {
					for (int i = 0; i < supportedProtocols.length; i++) {
						if (supportedProtocols[i].equals("capture")) {
							continue;
						}
						hasNonCapture = true;
						break;
					}

					return hasNonCapture;
				} else {
					return hasNonCapture;
				}
			}
		} catch (RuntimeException re) {
		}
		return hasNonCapture;
	}

	/**
	 * Only the exact type "audio" maps to null; every other type, including "audio/amr", gives
	 * "amr".
	 */
	public static String getExtensionForType(String type) {
		if (type.equals("audio/amr"))
			return "amr";
		else if (type.equals("audio"))
			return null;

		return "amr";
	}
}

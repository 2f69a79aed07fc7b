/*
 * Draws a phone screen frame made of a title bar, a vertically scrolling column of form items, a
 * softkey bar and a scrollbar, with overlays stacked on top: a controller-owned popup, a dialog
 * stack, the main menu with its submenu stack, an alternate menu and a notice. Key input takes the
 * same order, so the topmost open overlay gets each key before the content does. Subclasses add
 * items with addComponent, then call refreshFocus, which measures them and selects the first
 * focusable one. Paint gives each item its y position before testing whether it is visible.
 * Images, font size and scrollbar width are static and shared by all screens.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen
		implements ScreenListener, DialogListener {
	/**
	 * Shared controller taken at construction; it supplies canvas size, the popup, image loading
	 * and repaints.
	 */
	protected MainController app;
	protected int screenWidth;
	protected int screenHeight;
	protected int titleHeight;
	protected int softkeyHeight;
	/**
	 * Height left between the title and softkey bars, as set by computeLayout.
	 */
	protected int contentHeight;
	/**
	 * Set once content is taller than the view; nothing shown here sets it back to false.
	 */
	protected boolean needsScroll;
	private String title;
	private Image titleIcon;
	private int softkeyTextY;
	private int titleTextY;
	protected ResizableList mainMenu;
	/**
	 * Submenus opened over the main menu, with the newest on top; set back to null whenever it
	 * empties.
	 */
	protected Stack menuStack;
	private String menuLabel = "Menu";
	private MenuItem[] menuEntries;
	protected boolean menuOpen;
	protected String leftLabel;
	protected String rightLabel;
	/**
	 * Press flags are set by keyPressed and drawn as a highlight on the next paint.
	 * paintSoftkeyBar and keyReleased clear them, so the highlight lasts one frame per press.
	 */
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	/**
	 * Zero or negative: content is drawn starting at titleHeight + scrollOffset, so it ranges from
	 * 0 down to contentHeight - totalHeight.
	 */
	private int scrollOffset = 0;
	/**
	 * Sum of the items' preferred heights, never less than contentHeight.
	 */
	private int totalHeight = 0;
	/**
	 * Positions of the first and last focusable items, and of the focused item; -1 means none.
	 */
	private int firstFocus = -1;
	private int lastFocus = -1;
	protected int focusIndex = -1;
	/**
	 * Grows by one slot per addComponent call, and each item's tag equals its array position.
	 */
	protected FormItem[] components;
	/**
	 * When true, the next paint redraws only the softkey bar and clears the flag.
	 */
	private boolean softkeysOnly;
	public static Image backgroundImage;
	private boolean menuKeyHandled = false;
	protected Font titleFont;
	protected Font softkeyFont;
	protected static int fontSize = 2;
	protected static boolean fontSizeComputed = false;
	/**
	 * Starts at -1, the constructor sets it to 0, and paintScrollbar sets it to 5.
	 */
	private static int scrollbarWidth = -1;
	/**
	 * Used as the thumb height. The constructor sets it to 1 and close sets it to -1, which stops
	 * the scrollbar from being painted.
	 */
	protected int scrollbarHeight = -1;
	private static Image connectionIcon;
	private static Image midHintImage;
	/**
	 * Set when the top dialog consumes a press. It affects whether the left softkey release is
	 * dropped, and clearDialogs and keyReleased reset it.
	 */
	private boolean rightKeyHandled = false;
	/**
	 * Null whenever there are no dialogs, because popDialog and clearDialogs set it to null when
	 * it empties.
	 */
	protected Stack dialogStack;
	protected ResizableList altMenu;
	protected boolean altMenuOpen = false;
	protected int pendingAction;
	/**
	 * Read and cleared by onComplete once a menu closes.
	 */
	protected boolean pendingRefresh = false;
	private static Image tileImage;
	protected Scroller notice;
	protected boolean hintVisible = false;

	/**
	 * Canvas size is read before computeLayout because contentHeight is derived from screenHeight.
	 * The static images load only while they are null, so the first screen created loads them for
	 * all later screens.
	 */
	public BaseScreen() {
		app = MainController.getInstance();
		screenWidth = app.getCanvasWidth();
		screenHeight = app.getCanvasHeight();
		computeLayout();
		if (backgroundImage == null) {
			backgroundImage = app.getMediaHelper().loadImage("background");
		}
		if (tileImage == null) {
			tileImage = app.getMediaHelper().loadImage("opaque");
		}
		if (midHintImage == null) {
			midHintImage = app.getMediaHelper().loadImage("midhint");
		}
		scrollbarHeight = 1;
		scrollbarWidth = 0;
	}

	/**
	 * Sets bar heights from the current font. The softkey bar grows to fit the notification image
	 * plus 4 px. Example: font height 16 gives titleHeight 18 and softkeyHeight 18; a 20 px image
	 * raises softkeyHeight to 24; a 320 px screen then leaves contentHeight 278.
	 */
	public void computeLayout() {
		fontSize = MediaPlayerHelper.getFontSize();
		titleFont = MediaPlayerHelper.getFontForSize(fontSize);
		softkeyFont = MediaPlayerHelper.getBoldFontForSize(fontSize);
		fontSizeComputed = true;
		titleHeight = titleFont.getHeight() + 2;
		int notificationHeight = 0;
		softkeyHeight = titleFont.getHeight() + 2;
		Image notificationImage = app.getMediaHelper()
				.loadImage("notificationmessage");
		if (notificationImage != null) {
			notificationHeight = notificationImage.getHeight();
			if (notificationHeight + 4 > softkeyHeight) {
				softkeyHeight = notificationHeight + 4;
			}
		}

		contentHeight = screenHeight - titleHeight - softkeyHeight;
		totalHeight = contentHeight;
		titleTextY = MediaPlayerHelper.getFontSpan(titleFont);
		softkeyTextY = MediaPlayerHelper.getFontSpan(titleFont);
		// center the text vertically when the bar was enlarged for the notification icon
		if ((notificationHeight > 0)
				&& (softkeyHeight == notificationHeight + 4)) {
			// With the values above, the softkey baseline moves down by (24 - 16) / 2 = 4 so the
			// text stays centred in the enlarged bar.
			softkeyTextY += (softkeyHeight - titleFont.getHeight()) / 2;
		}

	}

	public boolean isActive() {
		return app.getDisplayedScreen() == this;
	}

	/**
	 * Paints in layers: white fill, background, items, title bar, softkeys, notice, subclass
	 * content, scrollbar, dimming tile, then overlays. The focusable popup is drawn last, so it
	 * appears on top of everything.
	 */
	public void paint(Graphics graphics) {
		if (this.softkeysOnly) {
			this.softkeysOnly = false;
			paintSoftkeys(graphics);
		} else {
			// 16777215 is white.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundImage != null) {
				graphics.drawImage(backgroundImage, screenWidth, titleHeight,
						Graphics.TOP | Graphics.RIGHT);
			}

			if (components != null) {
				if (components.length > 0) {
					// setIndex stores each item's top y, which isComponentVisible and the
					// scrolling code later read through getIndex. Example: scrollOffset -30 with
					// titleHeight 18 puts the first item at y -12.
					int y = scrollOffset + titleHeight;

					for (int index = 0; index < components.length; index++) {
						components[index].setIndex(y);
						if (isComponentVisible(index)) {
							components[index].paint(graphics);
						}

						y += components[index].getPreferredHeight();
					}
				}
			}

			paintTitleBar(graphics);
			paintSoftkeys(graphics);
			if ((notice != null) && (notice.getActive())) {
				notice.paint(graphics);
			}

			paintContent(graphics);
			paintScrollbar(graphics);
			PopUp popUp = app.getPopup();
			// The content is dimmed when any overlay is up.
			if (((popUp != null) && (popUp.isFocusable()))
					|| ((dialogStack != null) && (!dialogStack.empty()))
					|| ((menuOpen) && (mainMenu != null))
					|| ((altMenuOpen) && (altMenu != null))) {
				paintBackgroundTile(graphics);
			}

			// Only one of the dialogs, the main menu or the alternate menu is drawn, and dialogs
			// win. Every stacked dialog is painted from the bottom up.
			if ((dialogStack != null) && (!dialogStack.empty())) {
				for (int i = 0; i < dialogStack.size(); i++) {
					((PopUp) dialogStack.elementAt(i)).paint(graphics);
				}
			} else if ((menuOpen) && (mainMenu != null)) {
				mainMenu.paint(graphics);
			} else if ((altMenuOpen) && (altMenu != null)) {
				altMenu.paint(graphics);
			}

			// Submenus are painted after the main menu so they cover it.
			if ((menuStack != null) && (!menuStack.empty())) {
				for (int i = 0; i < menuStack.size(); i++) {
					((ResizableList) menuStack.elementAt(i))
							.paint(graphics);
				}
			}

			if ((popUp != null) && (popUp.isFocusable())) {
				popUp.paint(graphics);
			}
		}

	}

	/**
	 * Tiles the content area only; the clip keeps the tiles off both bars and is restored to the
	 * full screen afterwards.
	 */
	private void paintBackgroundTile(Graphics graphics) {
		if (tileImage != null) {
			int tileHeight = tileImage.getHeight();
			int tileWidth = tileImage.getWidth();
			int y = titleHeight;
			int bottom = screenHeight - softkeyHeight;
			int width = screenWidth;
			graphics.setClip(0, titleHeight, screenWidth, contentHeight);

			while (y < bottom) {
				for (int x = 0; x < width; x += tileWidth) {
					graphics.drawImage(tileImage, x, y, Graphics.TOP
							| Graphics.LEFT);
				}

				y += tileHeight;
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

	}

	/**
	 * A null title is replaced with a default. Any icon is placed 8 px to the right of the centred
	 * text.
	 */
	private void paintTitleBar(Graphics graphics) {
		MediaPlayerHelper.drawOrangeBarWithBase(graphics, 0, 0, screenWidth,
				titleHeight);
		graphics.setColor(16777215);
		graphics.setFont(softkeyFont);
		if (title == null) {
			title = "Chatbox";
		}

		graphics.drawString(title, screenWidth / 2, titleTextY + 1,
				Graphics.BASELINE | Graphics.HCENTER);
		int titleWidth = softkeyFont.stringWidth(title);
		if (titleIcon != null) {
			int iconX = screenWidth / 2 + titleWidth / 2 + 8;
			graphics.drawImage(titleIcon, iconX,
					(titleHeight - titleIcon.getHeight()) / 2, Graphics.TOP
							| Graphics.LEFT);
		}

		// The connection icon is loaded on first need. It is drawn, centred on the title bar's
		// lower edge, only when both connectionDown and lowMemory are set.
		if (MainController.connectionDown) {
			if (connectionIcon == null) {
				connectionIcon = app.getMediaHelper().loadImage("connection");
			}

			int centerX = screenWidth / 2;
			int iconY = titleHeight;
			if ((MainController.lowMemory) && (connectionIcon != null)) {
				graphics.drawImage(connectionIcon, centerX, iconY, Graphics.VCENTER
						| Graphics.HCENTER);
			}
		}

	}

	private void paintSoftkeys(Graphics graphics) {
		paintSoftkeyBar(graphics);
	}

	/**
	 * The hint image is drawn at the horizontal centre only while the controller has no popup.
	 */
	private void paintSoftkeyBar(Graphics graphics) {
		MediaPlayerHelper.drawOrangeBar(graphics, 0, screenHeight
				- softkeyHeight, screenWidth, softkeyHeight);
		PopUp popUp = app.getPopup();
		if (popUp == null) {
			if ((hintVisible) && (midHintImage != null)) {
				int hintWidth = midHintImage.getWidth();
				int x = screenWidth / 2;
				int y = screenHeight - softkeyHeight
						+ (softkeyHeight - hintWidth) / 2;
				graphics.drawImage(midHintImage, x, y,
						Graphics.TOP | Graphics.HCENTER);
			}
		}

		graphics.setFont(titleFont);
		if ((leftLabel != null) && (leftPressed)) {
			// The left-half highlight stops short of the centre by the inset. Example:
			// softkeyHeight 24 gives inset 8, so on a 240 px screen the highlight width is 120 - 8
			// - 5 = 107.
			int inset = softkeyHeight / 2 - 4;
			graphics.setColor(16737792);
			graphics.fillRect(0, screenHeight - softkeyHeight + 1, screenWidth
					/ 2 - inset - 5, softkeyHeight - 2);
		}

		graphics.setColor(16777215);
		popUp = app.getPopup();
		boolean flag1;
		if ((popUp != null) && (popUp.isFocusable())) {
			flag1 = true;
		} else {
			flag1 = false;
		}

		boolean flag2;
		if ((notice != null) && (notice.getActive())) {
			flag2 = true;
		} else {
			flag2 = false;
		}

		// The default menu label appears only when a menu exists, no left label is set, and no
		// popup, notice, dialog, main menu or alternate menu is showing.
		if ((!flag1) && (!flag2) && (mainMenu != null) && (leftLabel == null)
				&& (!menuOpen)) {
			if ((dialogStack != null) && (!dialogStack.empty())) {
				;
			} else if (altMenuOpen) {
				;
			} else {
				graphics.drawString(menuLabel, 2, screenHeight
						- softkeyHeight + softkeyTextY + 1,
						Graphics.BASELINE | Graphics.LEFT);
			}
		}

		// Exactly one painter draws the labels, with a focusable popup taking precedence over an
		// active notice.
		if (flag1) {
			paintDialogSoftkeys(graphics);
		} else if (flag2) {
			paintNoticeSoftkey(graphics);
		} else {
			paintDefaultSoftkeys(graphics);
		}

		leftPressed = false;
		rightPressed = false;
	}

	/**
	 * Draws the notice's action label on the right, plus the right-half highlight that starts
	 * inset + 5 px past the centre.
	 */
	private void paintNoticeSoftkey(Graphics graphics) {
		if ((rightLabel != null) && (rightPressed)) {
			int inset = softkeyHeight / 2 - 4;
			graphics.setColor(16737792);
			int x = screenWidth / 2 + inset + 5;
			graphics.fillRect(x, screenHeight - softkeyHeight + 1,
					screenWidth / 2 - inset - 5, softkeyHeight - 2);
		}

		graphics.setColor(16777215);
		graphics.drawString(notice.getActionLabel(), screenWidth - 3,
				screenHeight - softkeyHeight + softkeyTextY + 1,
				Graphics.BASELINE | Graphics.RIGHT);
	}

	/**
	 * While the menu, a dialog or the alternate menu is open, fixed select and cancel strings
	 * replace the screen's own labels.
	 */
	private void paintDefaultSoftkeys(Graphics graphics) {
		if ((!menuOpen) && ((dialogStack == null) || (dialogStack.size() <= 0))
				&& (!altMenuOpen)) {
			if (leftLabel != null) {
				graphics.drawString(leftLabel, 2, screenHeight
						- softkeyHeight + softkeyTextY + 1,
						Graphics.BASELINE | Graphics.LEFT);
			}
		} else {
			graphics.drawString("S\u00e9lectionner", 2, screenHeight
					- softkeyHeight + softkeyTextY + 1,
					Graphics.BASELINE | Graphics.LEFT);
		}

		if ((rightLabel != null) && (rightPressed)) {
			int inset = softkeyHeight / 2 - 4;
			graphics.setColor(16737792);
			int x = screenWidth / 2 + inset + 5;
			graphics.fillRect(x, screenHeight - softkeyHeight + 1,
					screenWidth / 2 - inset - 5, softkeyHeight - 2);
		}

		graphics.setColor(16777215);
		if ((!menuOpen) && ((dialogStack == null) || (dialogStack.size() <= 0))
				&& (!altMenuOpen)) {
			if (rightLabel != null) {
				graphics.drawString(rightLabel, screenWidth - 3, screenHeight
						- softkeyHeight + softkeyTextY + 1,
						Graphics.BASELINE | Graphics.RIGHT);
			}
		} else {
			graphics.drawString("Annuler", screenWidth - 3, screenHeight
					- softkeyHeight + softkeyTextY + 1,
					Graphics.BASELINE | Graphics.RIGHT);
		}

	}

	/**
	 * Puts the popup's secondary text on the left and its primary text on the right; draws nothing
	 * when the popup has no text.
	 */
	private void paintDialogSoftkeys(Graphics graphics) {
		PopUp popUp = app.getPopup();
		if (popUp.hasText()) {
			String s1 = popUp.getPrimaryText();
			String s2 = popUp.getSecondaryText();
			if (s2 != null) {
				graphics.drawString(s2, 2, screenHeight - softkeyHeight
						+ softkeyTextY + 1, Graphics.BASELINE | Graphics.LEFT);
			}

			if ((rightLabel != null) && (rightPressed)) {
				int inset = softkeyHeight / 2 - 4;
				graphics.setColor(16737792);
				int x = screenWidth / 2 + inset + 5;
				graphics.fillRect(x, screenHeight - softkeyHeight + 1,
						screenWidth / 2 - inset - 5, softkeyHeight - 2);
			}

			graphics.setColor(16777215);
			if (s1 != null) {
				graphics.drawString(s1, screenWidth - 3, screenHeight
						- softkeyHeight + softkeyTextY + 1,
						Graphics.BASELINE | Graphics.RIGHT);
			}

		}
	}

	/**
	 * Example: items of 100, 150 and 80 px sum to 330, which exceeds a contentHeight of 278, so
	 * totalHeight becomes 330 and needsScroll is set. With no items, totalHeight equals
	 * contentHeight.
	 */
	private void updateContentHeight() {
		if ((components == null) || (components.length == 0)) {
			totalHeight = contentHeight;
		} else {
			int sum = 0;

			for (int i = 0; i < components.length; i++) {
				sum += components[i].getPreferredHeight();
			}

			if (sum < contentHeight) {
				sum = contentHeight;
			}

			totalHeight = sum;
		}

		if (totalHeight > contentHeight) {
			needsScroll = true;
		}

	}

	/**
	 * Copies the whole array on each call. The tag records the new slot, which setFocusComponent
	 * later uses as the focus index.
	 */
	protected void addComponent(FormItem item) {
		item.setParentScreen(this);
		int count = 0;
		if (components == null) {
			count = 1;
		} else {
			count = components.length + 1;
		}

		FormItem[] grown = new FormItem[count];
		if (components != null) {
			System.arraycopy(components, 0, grown, 0, components.length);
		}

		grown[grown.length - 1] = item;
		item.setTag(grown.length - 1);
		components = grown;
	}

	/**
	 * Order matters: indices are reset before resetContent rebuilds the items, then refreshFocus
	 * measures them and selects the first focusable one.
	 */
	public void reset() {
		clearComponents();
		setMenuEntries((MenuItem[]) null);
		setLeftLabel((String) null);
		setRightLabel((String) null);
		resetIndices();
		resetContent();
		refreshFocus();
	}

	protected void resetIndices() {
		firstFocus = -1;
		lastFocus = -1;
		focusIndex = -1;
		scrollOffset = 0;
	}

	/**
	 * updateFocusRange only assigns firstFocus while it is -1, so run resetIndices first or the
	 * old first focus is kept. The previously focused item is not deselected here.
	 */
	protected void refreshFocus() {
		updateContentHeight();
		updateFocusRange();
		if (firstFocus != -1) {
			components[firstFocus].setSelected(true);
			focusIndex = firstFocus;
		}

	}

	public void close() {
		// A negative scrollbarHeight makes paintScrollbar skip the bar until it is set positive
		// again.
		scrollbarHeight = -1;
		reset();
		app.repaint();
	}

	private void updateFocusRange() {
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				if (components[i].isFocusable()) {
					if (firstFocus == -1) {
						firstFocus = i;
						lastFocus = i;
					} else {
						lastFocus = i;
					}
				}
			}

		}
	}

	protected void clearComponents() {
		if ((components != null) && (components.length > 0)) {
			for (int i = 0; i < components.length; i++) {
				components[i] = null;
			}

			components = null;
		}

	}

	/**
	 * Requires index to be a valid position in components.
	 */
	protected void setFocusIndex(int index) {
		if (focusIndex != -1) {
			components[focusIndex].setSelected(false);
		}

		components[index].setSelected(true);
		focusIndex = index;
	}

	/**
	 * Requires a current focus, because components[-1] would throw ArrayIndexOutOfBoundsException.
	 */
	protected void setFocusComponent(FormItem component) {
		components[focusIndex].setSelected(false);
		component.setSelected(true);
		focusIndex = component.getTag();
	}

	/**
	 * Example with titleHeight 18 and contentHeight 278: an item at y 280 with height 30 overlaps
	 * the view (280 < 296), so isComponentVisible is true, but it is not fully visible (310 >
	 * 296).
	 */
	private boolean isFullyVisible(FormItem item) {
		return (item.getIndex() >= titleHeight)
				&& (item.getIndex() + item.getPreferredHeight() <= contentHeight
						+ titleHeight);
	}

	private boolean isComponentVisible(int index) {
		FormItem item = components[index];
		return (item.getIndex() + item.getPreferredHeight() > titleHeight)
				&& (item.getIndex() < titleHeight + contentHeight);
	}

	/**
	 * A null array removes the main menu, which also stops the left softkey from opening one.
	 */
	protected void setMenuEntries(MenuItem[] items) {
		menuEntries = items;
		if (menuEntries != null) {
			mainMenu = new ResizableList(items, 2, this, this, false,
					-1, 2);
		} else {
			mainMenu = null;
		}

	}

	protected void setLeftLabel(String label) {
		leftLabel = label;
	}

	protected void setRightLabel(String label) {
		rightLabel = label;
	}

	protected void setTitle(String title) {
		// Truncates to the screen width minus 16 px, measured with the bold title font.
		this.title = TextUtils.truncateText(softkeyFont, screenWidth - 16,
				title);
	}

	protected void setTitleIcon(Image icon) {
		// Truncates further by twice the icon width plus 8 px, but only when a title already
		// exists. A later setTitle uses the wider limit again.
		titleIcon = icon;
		if ((titleIcon != null) && (title != null)) {
			title = TextUtils.truncateText(softkeyFont, screenWidth - 16
					- titleIcon.getWidth() * 2 - 8, title);
		}

	}

	/**
	 * Presses go to the topmost open overlay first, and the method returns if that overlay
	 * consumes the key. Otherwise softkeys and fire only record or forward the press, while other
	 * keys are dispatched at once. Softkeys and fire take effect on release.
	 */
	public void keyPressed(int keyCode, int gameAction) {
		PopUp popUp = app.getPopup();
		if ((popUp != null) && (popUp.isFocusable())) {
			if (popUp.keyPressed(keyCode, gameAction)) {
				app.repaint();
			}

		} else {
			if ((dialogStack != null) && (!dialogStack.empty())) {
				if (((PopUp) dialogStack.peek()).keyPressed(keyCode,
						gameAction)) {
					rightKeyHandled = true;
					app.repaint();
					return;
				}
			} else if ((menuStack != null) && (!menuStack.empty())) {
				if (((ResizableList) menuStack.peek()).keyPressed(keyCode,
						gameAction)) {
					app.repaint();
					return;
				}
			} else if (menuOpen) {
				if (mainMenu.keyPressed(keyCode, gameAction)) {
					menuKeyHandled = true;
					app.repaint();
					return;
				}
			} else if ((altMenuOpen) && (altMenu.keyPressed(keyCode, gameAction))) {
				menuKeyHandled = true;
				app.repaint();
				return;
			}

			// -7 is the right softkey and -6 the left one, matching onRightSoftkey and
			// onLeftSoftkey in dispatchKey.
			if (keyCode == -7) {
				rightPressed = true;
				app.repaint();
			} else if ((keyCode == -6)
					&& ((mainMenu == null) || (menuOpen) || (dialogStack == null)
							|| (!dialogStack.empty()) || (altMenu == null) || (altMenuOpen))) {
				leftPressed = true;
				app.repaint();
			} else if ((gameAction == 8) && (keyCode != 53)) {
				if ((!menuOpen) && (components != null)) {
					if (focusIndex != -1) {
						components[focusIndex]
								.onPressed(keyCode, gameAction);
						app.repaint();
					} else if (components.length == 1) {
						components[0].onPressed(keyCode, gameAction);
						app.repaint();
						return;
					}
				}
			} else {
				dispatchKey(keyCode, gameAction);
			}

		}
	}

	/**
	 * Only the right softkey, the left softkey and fire get past the first checks; other keys were
	 * already handled on press.
	 */
	public void keyReleased(int keyCode, int gameAction) {
		if (keyCode == -7) {
			;
		} else if (keyCode == -6) {
			// The left release is dropped only when the main and alternate menus both exist, the
			// alternate menu is closed, a dialog is open, neither handled flag is set, and the key
			// is not fire.
			if ((!((mainMenu == null) || (menuKeyHandled) || (altMenu == null) || (altMenuOpen)
					|| (dialogStack == null) || (dialogStack.empty()) || (rightKeyHandled)))
					&& (gameAction != 8)) {
				return;
			}
		} else if ((gameAction != 8) || (keyCode == 53)) {
			return;
		}

		// A fire release reaches the focused item, or a lone item, only while no menu or dialog is
		// open.
		if ((gameAction == 8) && (keyCode != 53)) {
			if ((!menuOpen) && ((dialogStack == null) || (dialogStack.empty()))
					&& (components != null)) {
				if (focusIndex != -1) {
					components[focusIndex].onReleased(keyCode, gameAction);
				} else if (components.length == 1) {
					components[0].onReleased(keyCode, gameAction);
				}
			}
		}

		// The key is dispatched before the flags are cleared, so dispatchKey still sees this
		// press's state.
		dispatchKey(keyCode, gameAction);
		leftPressed = false;
		rightPressed = false;
		menuKeyHandled = false;
		rightKeyHandled = false;
		app.repaint();
	}

	/**
	 * Public entry point that skips the press and release bookkeeping.
	 */
	public void handleKey(int keyCode, int gameAction) {
		dispatchKey(keyCode, gameAction);
	}

	private void dispatchKey(int keyCode, int gameAction) {
		PopUp popUp = app.getPopup();
		// A focusable popup takes every key: -6 calls invokeRight, -7 calls invokeLeft, and all
		// other keys are ignored.
		if ((popUp != null) && (popUp.isFocusable())) {
			if (keyCode == -6) {
				popUp.invokeRight();
				return;
			}

			if (keyCode == -7) {
				popUp.invokeLeft();
				return;
			}

			return;
		}

		// A focused notice gets keys only when no dialog, menu, alternate menu or popup is open.
		if ((notice != null) && ((dialogStack == null) || (dialogStack.empty()))
				&& ((mainMenu == null) || (!menuOpen)) && (!altMenuOpen)
				&& ((popUp == null) || (!popUp.isFocusable()))
				&& (notice.getFocused()) && (notice.handleKey(keyCode, gameAction))) {
			app.repaint();
			return;
		}

		// The left softkey opens the main menu when nothing else is open, starting from a reset
		// selection.
		if ((mainMenu != null) && (keyCode == -6) && (!menuOpen)
				&& (!altMenuOpen) && ((dialogStack == null)
						|| (dialogStack.empty()))) {
			menuOpen = true;
			mainMenu.resetSelection();
			app.repaint();
		} else if ((dialogStack != null) && (!dialogStack.empty())) {
			if ((dialogStack.size() > 0)) {

				// Game action 2 (Canvas.LEFT) closes only the top dialog, while the right softkey
				// closes all of them.
				if (gameAction == 2) {
					popDialog();
					app.repaint();
					return;
				}

				if (keyCode == -7) {
					clearDialogs();
					app.repaint();
					return;
				}
			}

			if (((PopUp) dialogStack.peek()).keyReleased(keyCode,
					gameAction)) {
				app.repaint();
				return;
			}
		} else if ((menuStack != null) && (!menuStack.empty())) {
			if ((menuStack.size() > 0)) {

				// The same rules apply to submenus, except that the right softkey also closes the
				// main menu and runs onComplete.
				if (gameAction == 2) {
					popMenu();
					app.repaint();
					return;
				}

				if (keyCode == -7) {
					clearMenus();
					menuOpen = false;
					app.repaint();
					onComplete();
					return;
				}
			}

			if (((ResizableList) menuStack.peek()).keyReleased(keyCode,
					gameAction)) {
				app.repaint();
				return;
			}
		} else if (menuOpen) {

			// The right softkey closes the main menu; any other key goes to the menu.
			if (keyCode == -7) {
				menuOpen = false;
				app.repaint();
				onComplete();
				return;
			}

			if (mainMenu.keyReleased(keyCode, gameAction)) {
				app.repaint();
				return;
			}
		} else if (altMenuOpen) {
			if (keyCode == -7) {
				altMenuOpen = false;
				app.repaint();
				return;
			}

			if (altMenu.keyReleased(keyCode, gameAction)) {
				app.repaint();
				return;
			}
		} else {
			// Reached only when no overlay is open; content scrolls by one default-font line
			// unless focus movement sets another step.
			if (components != null) {

				if (components.length > 0) {
					int scrollStep = MediaPlayerHelper.defaultFont.getHeight();
					if ((gameAction == 6) && (keyCode != 56)) {
						// Pixels hidden below the view. Example: totalHeight 330, contentHeight
						// 278 and offset 0 give 52. When nothing is hidden and focus is on the
						// last item or nowhere, the view wraps to the top.
						int scrollRemaining = totalHeight
								- (-scrollOffset + contentHeight);
						// at the bottom: wrap around to the top
						if (((scrollRemaining <= 0) && ((focusIndex == -1) || (focusIndex == lastFocus)))) {
							// Wrapping around to the start or end happens only if the subclass
							// allows it through canWrapAround.
							if (canWrapAround()) {
								scrollOffset = 0;
								if (firstFocus != -1) {
									setFocusIndex(firstFocus);
								}
							}
						} else {

							// A fully visible next item takes focus without scrolling. Otherwise
							// the view scrolls by the gap between the two items' bottom edges, if
							// that gap is smaller than the view. Example: bottoms at 200 and 310
							// give 110, which is then clamped to 52.
							if ((focusIndex != -1)
									&& (isFullyVisible(components[focusIndex]))) {
								int nextFocus = findNextFocusable();
								if (nextFocus != -1) {
									FormItem nextItem = components[nextFocus];
									if (isFullyVisible(nextItem)) {
										scrollStep = 0;
										setFocusIndex(nextFocus);
									} else {
										FormItem currentItem = components[focusIndex];
										int height = nextItem
												.getIndex()
												+ nextItem
														.getPreferredHeight()
												- (currentItem
														.getIndex() + currentItem
														.getPreferredHeight());
										if (height < contentHeight) {
											scrollStep = height;
											setFocusIndex(nextFocus);
										}
									}
								}
							}

							if (scrollStep > scrollRemaining) {
								scrollStep = scrollRemaining;
							}

							// Subtracting moves the content up. The clamp keeps the offset from
							// going below contentHeight - totalHeight.
							scrollOffset -= scrollStep;
						}
						app.repaint();
					} else if ((gameAction == 1) && (keyCode != 50)) {
						// Pixels hidden above the view. Wrapping to the bottom sets the offset to
						// contentHeight - totalHeight, for example 278 - 330 = -52, and focuses
						// the last item.
						int scrollRemaining = -scrollOffset;
						// at the top: wrap around to the bottom
						if ((scrollRemaining <= 0)
								&& ((focusIndex == -1) || (focusIndex == firstFocus))) {
							if (canWrapAround()) {
								scrollOffset = contentHeight
										- totalHeight;
								if (lastFocus != -1) {
									setFocusIndex(lastFocus);
								}
							}
						} else {
							// With no focus the search starts at -2 and returns -1, so
							// components[focusIndex] below is only read while focus exists.
							int prevFocus = findPrevFocusable();
							if (prevFocus != -1) {
								FormItem prevItem = components[prevFocus];
								if (isFullyVisible(prevItem)) {
									scrollStep = 0;
									setFocusIndex(prevFocus);
								} else {
									// The step is the gap between the two items' top edges,
									// applied only if it is smaller than the view.
									int scrollAmount = components[focusIndex]
											.getIndex()
											- prevItem.getIndex();
									if (scrollAmount < contentHeight) {
										scrollStep = scrollAmount;
										setFocusIndex(prevFocus);
									}
								}
							}

							if (scrollStep > scrollRemaining) {
								scrollStep = scrollRemaining;
							}

							scrollOffset += scrollStep;
						}

						app.repaint();
					}
				}

				// Every non-softkey key, arrows included, also goes to the focused item, or to the
				// only item when nothing is focused.
				if ((keyCode != -6) && (keyCode != -7)) {
					if (focusIndex != -1) {
						if (components[focusIndex].handleKey(keyCode,
								gameAction)) {
							app.repaint();
						}
					} else if (components.length == 1) {
						if (components[0].handleKey(keyCode, gameAction)) {
							app.repaint();
						}
					}
				}
			}
			// The subclass hooks run for every key that reaches this no-overlay branch, after any
			// scrolling.
			if (keyCode == -6) {
				onLeftSoftkey();
			} else if (keyCode == -7) {
				onRightSoftkey();
			} else if ((gameAction == 8) && (keyCode != 53)) {
				onSelect();
			} else {
				onKey(keyCode, gameAction);
			}

		}
	}

	/**
	 * Starts at focusIndex + 1, so with no focus it scans from index 0.
	 */
	private int findNextFocusable() {
		if ((components != null) && (components.length > 0)) {
			for (int i = focusIndex + 1; i < components.length; i++) {
				if (components[i].isFocusable()) {
					return i;
				}
			}
		}

		return -1;
	}

	private int findPrevFocusable() {
		if ((components != null) && (components.length > 0)) {
			for (int i = focusIndex - 1; i >= 0; i--) {
				if (components[i].isFocusable()) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Choosing an item without an arrow closes all submenus and dialogs. Both menus are then
	 * marked closed before onShow and onComplete run.
	 */
	public void onScreenChanged(MenuItem item) {
		if (!item.hasArrow()) {
			clearMenus();
			clearDialogs();
		}

		menuOpen = false;
		altMenuOpen = false;
		onShow(item);
		onComplete();
	}

	public FormItem getFocusedComponent() {
		return focusIndex == -1 ? null : components[focusIndex];
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getTitleHeight() {
		return titleHeight;
	}

	public int getSoftkeyHeight() {
		return softkeyHeight;
	}

	protected void repaint() {
		app.repaint();
	}

	/**
	 * Called from reset to rebuild the screen's items and state.
	 */
	public abstract void resetContent();

	/**
	 * Called after the bars and notice are drawn but before the scrollbar and overlays.
	 */
	public abstract void paintContent(Graphics graphics);

	public abstract boolean onKey(int keyCode, int gameAction);

	public abstract void onShow(MenuItem item);

	public abstract void onLeftSoftkey();

	public abstract void onRightSoftkey();

	public abstract void onSelect();

	public static int getFontSize() {
		return fontSize;
	}

	public static boolean isFontSizeComputed() {
		return fontSizeComputed;
	}

	public static void setFontSizeComputed(boolean b) {
		fontSizeComputed = b;
	}

	public abstract void refresh();

	/**
	 * The 5 px width gives a track line at screenWidth - 4, since 5 / 2 is 2. A thumb that is not
	 * at y 0 moves down 1 px.
	 */
	protected void paintScrollbar(Graphics graphics) {
		if (scrollbarHeight > 0) {
			scrollbarWidth = 5;
			// The static width is set again on every scrollbar paint, so getScrollbarWidth and
			// getScrollbarSpace see it change.
			int lineX = screenWidth - scrollbarWidth / 2 - 1 - 1;
			graphics.setColor(13448192);
			paintScrollbarLine(graphics, lineX);
			int thumbY = getScrollbarThumbY();
			if (thumbY != 0) {
				++thumbY;
			}

			MediaPlayerHelper.drawTwoToneBar(graphics, screenWidth
					- scrollbarWidth + 1 - 1, thumbY, scrollbarWidth - 2,
					scrollbarHeight - 2, 1);
			graphics.setColor(13448192);
			graphics.drawRect(screenWidth - scrollbarWidth - 1, thumbY, scrollbarWidth
					- 1, scrollbarHeight - 2);
		}

		graphics.setColor(13448192);
	}

	protected void paintScrollbarLine(Graphics graphics, int x) {
		graphics.drawLine(x, titleHeight, x, getContentBottom());
	}

	/**
	 * Maps the offset to the track. Example: offset -52, contentHeight 278 and totalHeight 330
	 * give 52 * 278 / 330 = 43 after integer division, so the thumb sits at 18 + 43 = 61. The
	 * thumb moves up a pixel if it would cross the bar's last row.
	 */
	protected int getScrollbarThumbY() {
		int thumbY = titleHeight - getScrollOffset() * contentHeight
				/ getTotalHeight();
		if (thumbY + scrollbarHeight > screenHeight - softkeyHeight - 1) {
			--thumbY;
		}

		return thumbY;
	}

	/**
	 * Recomputes totalHeight first. Example: 278 * 278 / 330 = 234. The result is at least 1 when
	 * content overflows, and 0 otherwise; the zero check keeps the division safe.
	 */
	public int getScrollbarThumbHeight() {
		updateContentHeight();
		if ((getTotalHeight() != 0) && (getTotalHeight() > contentHeight)) {
			int thumbHeight = contentHeight * contentHeight / getTotalHeight();
			if (thumbHeight < 1) {
				thumbHeight = 1;
			}

			return thumbHeight;
		} else {
			return 0;
		}
	}

	protected int getTotalHeight() {
		return totalHeight;
	}

	protected int getScrollOffset() {
		return scrollOffset;
	}

	public static synchronized int getScrollbarWidth() {
		return scrollbarWidth;
	}

	public static synchronized void setScrollbarWidth(int value) {
		scrollbarWidth = value;
	}

	public synchronized int getScrollbarHeight() {
		return scrollbarHeight;
	}

	public synchronized void setScrollbarHeight(int value) {
		scrollbarHeight = value;
	}

	/**
	 * Has every item recompute its available width and visible length.
	 */
	public void tickAll() {
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				components[i].updateAvailableWidth();
				components[i].updateVisibleLength();
			}
		}

	}

	public synchronized int getContentHeight() {
		return contentHeight;
	}

	/**
	 * Zero unless scrollbarWidth is positive, otherwise one more than it.
	 */
	public static int getScrollbarSpace() {
		return scrollbarWidth > 0 ? scrollbarWidth + 1 : 0;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void clearRightLabel() {
		setRightLabel((String) null);
	}

	/**
	 * Subclasses return false to stop the scrolling code from wrapping between the top and bottom.
	 */
	public boolean canWrapAround() {
		return true;
	}

	/**
	 * Creates the stack on first use and resets an active notice when a dialog opens.
	 */
	public void pushDialog(PopUp dialog) {
		if (dialogStack == null) {
			dialogStack = new Stack();
		}

		dialogStack.addElement(dialog);
		if ((notice != null) && (notice.getActive())) {
			notice.reset();
		}

	}

	public void popDialog() {
		if (dialogStack != null) {
			dialogStack.pop();
			if (dialogStack.size() == 0) {
				dialogStack = null;
			}

		}
	}

	/**
	 * Ignored when there is no main menu; otherwise it also marks the menu open so keys reach the
	 * stack.
	 */
	public void pushMenu(ResizableList listview) {
		if (mainMenu != null) {
			if (menuStack == null) {
				menuStack = new Stack();
			}

			menuOpen = true;
			menuStack.addElement(listview);
		}
	}

	/**
	 * The new list's second constructor argument is the parent's cell width plus its maximum width
	 * plus 2. The parent is the top submenu, or the main menu when no submenu is open.
	 */
	protected void showSubMenu(MenuItem[] items,
			MenuItem returnItem) {
		ResizableList parentList;
		if ((menuStack != null) && (!menuStack.empty())) {
			parentList = (ResizableList) menuStack.peek();
		} else {
			parentList = mainMenu;
		}

		int depth = returnItem.top;
		int y = parentList.getCellWidth() + parentList.getMaxWidth() + 2;
		pushMenu(new ResizableList(items, y,
				this, this, true, depth, 2));
	}

	/**
	 * Does nothing unless a dialog is already showing; the new dialog is 20 px narrower than the
	 * screen.
	 */
	protected void showDialog(MenuItem[] items,
			MenuItem returnItem, String text) {
		if ((dialogStack != null) && (!dialogStack.empty())) {
			PopUp popUp = (PopUp) dialogStack.peek();
			int y = popUp.getCellWidth() + popUp.getMaxWidth();
			int depth = returnItem.top;
			pushDialog(new PopUp(items, this,
					this, y, getScreenWidth() - 20, text, true, depth, 1));
		}
	}

	/**
	 * Setting the stack to null once it empties keeps the null-or-empty checks elsewhere
	 * consistent.
	 */
	public void popMenu() {
		if (menuStack != null) {
			menuStack.pop();
			if (menuStack.size() == 0) {
				menuStack = null;
			}

		}
	}

	public void clearMenus() {
		if (menuStack != null) {
			menuStack.removeAllElements();
			menuStack = null;
		}

		menuKeyHandled = false;
	}

	public void clearDialogs() {
		if (dialogStack != null) {
			dialogStack.removeAllElements();
			dialogStack = null;
		}

		rightKeyHandled = false;
	}

	protected void showSubMenuLabeled(MenuItem[] items,
			MenuItem returnItem, String label) {
		showSubMenu(items, returnItem);
	}

	public void onEnter(int value) {
	}

	public void onExit(int value) {
	}

	public void onResume(int value) {
	}

	/**
	 * Only a MainMenuScreen with a pending refresh runs refresh2 and then refresh; the flag is
	 * cleared in every case.
	 */
	private void onComplete() {
		if ((this instanceof MainMenuScreen) && (pendingRefresh)) {
			((MainMenuScreen) this).refresh2();
			refresh();
		}

		pendingRefresh = false;
	}

	public void onScrollDown(int value) {
	}

	public void onScrollUp(int value) {
	}

	/**
	 * Bottom of the scrollbar track, raised by the notice's height while the notice is active.
	 */
	private int getContentBottom() {
		int bottom = screenHeight - softkeyHeight - 1;
		if ((notice != null) && (notice.getActive())) {
			bottom -= notice.getHeightBelow();
		}

		return bottom;
	}
}

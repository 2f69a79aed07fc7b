package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of messages
 */
public class MessageListBox extends FormItem {
	/** The height of the view (in pixels) */
	private int viewHeight;

	/** font for printing read message body */
	private Font textFont;

	/** font for printing unread message body */
	private Font boldFont;

	/** font for printing time */
	private Font timeFont;

	/** the character span of font for printing message body */
	private int boldSpan;

	/** the character span of font for printing time */
	private int timeSpan;

	/** the index of selected message */
	private int selectedIndex = -1;

	/** The height of each row */
	private int rowHeight;

	/** The height of first line */
	private int firstLineHeight;

	/** The view's mode */
	private int mode;

	/** The vector of messages stored by the list */
	private Vector messages;

	/** Icon of message **/
	private Image messageIcon;

	/** Icon of call **/
	private Image callIcon;

	/** Icon of unread message **/
	private Image newIcon;

	/** Icon of voicemail **/
	private Image voicemailIcon;

	/** Icon of file **/
	private Image fileIcon;

	/** Icon of alert **/
	private Image alertIcon;

	/** Icon of authorization notification **/
	private Image authIcon;

	/** Icon of read message **/
	private Image readIcon;

	/**
	 * Row height is worked out once here; setMessages multiplies it by the message count to get
	 * contentHeight.
	 */
	public MessageListBox(int width, int viewHeight, BaseScreen screen, int mode) {
		// Call the superclass constructor
		super(0, 20, 0, 0, 0, 0, screen);

		visibleLength = width;
		totalLength = visibleLength;

		updateVisibleLength();

		this.viewHeight = viewHeight;

		this.mode = mode;

		// Load message icon
		Image icon = owner.getMediaHelper().loadImage("message");

		// load the fonts
		textFont = MediaPlayerHelper.getFontForSize(MediaPlayerHelper.getFontSize());
		boldFont = MediaPlayerHelper.getBoldFontForSize(MediaPlayerHelper.getFontSize());
		timeFont = MediaPlayerHelper.getFontForSize(MediaPlayerHelper.getFontSize());
		boldSpan = MediaPlayerHelper.getFontSpan(boldFont);
		timeSpan = MediaPlayerHelper.getFontSpan(timeFont);

		// Calculate the height of each row
		if (icon != null) // Icon height + padding
		{
			// Icon height plus 4 pixels of padding, e.g. a 16 pixel icon gives a 20 pixel first
			// line.
			firstLineHeight = icon.getHeight() + 4; // 4
		}

		// Use the font height if it is larger than the icon height
		if (firstLineHeight < boldFont.getHeight()) {
			firstLineHeight = boldFont.getHeight() + 4;
		}

		// The row holds the first line, a 4 pixel gap and one line of the time font; e.g. 20 + 4 +
		// 14 = 38.
		rowHeight = firstLineHeight + 4 + timeFont.getHeight();

		icon = null;
	}

	/**
	 * Set the message list
	 * 
	 * @param messages
	 *            The list of messages
	 */
	public void setMessages(Vector messages) {
		this.messages = messages;

		// The scroll offset is 0 at the top, and negative values
		// scroll the content up.
		if (this.messages != null && this.messages.size() > 0) {
			contentHeight = this.messages.size() * rowHeight;
			selectedIndex = 0;
			scrollOffset = 0;
		} else if (this.messages != null && this.messages.size() == 0) {
			contentHeight = 0;
		}

		requestRepaint();
	}

	/**
	 * Check whether the selected index is visible
	 * 
	 * @param index
	 * @return Check whether the selected index is visible
	 */
	private boolean isVisibleIndex(int index) {
		// A row counts as visible only when all of it is inside the view; e.g. offset -40, row 2,
		// height 38 gives top 36.
		int top = scrollOffset + (index * rowHeight);
		int bottom = top + rowHeight;

		// Topmost row is completely visible or
		// lowermost row is completely visible
		if (top >= 0 && bottom <= viewHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The index of the selected message
	 * 
	 * @return The index of the selected message
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Handles key events
	 * 
	 * @param keyCode
	 *            The key code
	 * @param keyEvent
	 *            The game action
	 * @return Whether the event has been handled
	 */
	public boolean handleKey(int keyCode, int keyEvent) {
		int increment = rowHeight;

		// Scroll down
		if (keyEvent == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			int index = selectedIndex + 1;

			if (index < messages.size()) {
				selectedIndex++;

				if (!isVisibleIndex(index)) {
					// max is the distance left before the bottom of the content; e.g. height 380,
					// offset -300, view 100 gives 0 and clamps the scroll.
					int max = contentHeight - ((-scrollOffset) + viewHeight);

					// Ensure the row is scrolled up exactly
					if (increment > max) {
						increment = max;
					}

					scrollOffset -= increment;
				}
			} else {
				scrollOffset = 0;
				selectedIndex = 0;
			}

			return true;
		}
		// Scroll up
		else if (keyEvent == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			int index = selectedIndex - 1;

			if (index >= 0) {
				selectedIndex--;

				if (!isVisibleIndex(index)) {
					// now is how far the list is scrolled; limiting the step to it keeps the
					// offset from going above 0.
					int now = -scrollOffset;

					// Ensure the row is scrolled up exactly
					if (increment > now) {
						increment = now;
					}

					scrollOffset += increment;
				}
			} else {
				// Wrapping to the last row scrolls so the content's bottom meets the view's
				// bottom, clamped to 0 when everything fits.
				scrollOffset = viewHeight - contentHeight;
				if (scrollOffset > 0)
					scrollOffset = 0;

				selectedIndex = messages.size() - 1;
			}

			return true;
		}

		// select message
		if (keyEvent == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			// messages is not checked for null in the up and down branches, only here.
			if (messages != null && messages.size() > 0) {
				Message message = (Message) messages.elementAt(selectedIndex);

				if (message.isNotSystem()) {
					// message
					if (message.viewType == 1) {
						if (!message.incoming) {
							// mark message being read
							RecordStorage.setMessageFlag(message.viewType, message.type, true);
							message.incoming = true;

							requestRepaint();
						}

						owner.showChatMessageAt(message.viewType, message, mode);
					}
					// alert
					else if (message.viewType == 3 && !message.incoming) {
						RosterContact contact = owner.findContact(message.from);
						String notice = RecordStorage.getMessageText(3, message.type);

						owner.showConfirm(message.priority, contact, notice, owner);

						// acknowledge the alert
						owner.getNetworkManager().sendBuzzRead(message.subject);

						RecordStorage.setMessageFlag(message.viewType, message.type, true);
						message.incoming = true;

						requestRepaint();
					} else if (message.viewType == 3 && message.incoming) {
						owner.showChatMessageAt(message.viewType, message, mode);
					}
					else if (message.viewType == 2) {
						owner.showChatMessageAt(message.viewType, message, mode);
					}
					// file notification
					else if (message.viewType == 6) {
						// File and voicemail notices are turned into chat messages and opened with
						// their own item types, 11 and 14.
						ChatMessage chatMessage = ChatMessage.fromRaw(message);

						RecordStorage.setMessageFlag(message.viewType, message.type, true);

						owner.showFileTransferAt(11, chatMessage, mode);
					}
					// Call Log item
					else if (message.viewType == 4) {
						if (!message.incoming) {
							RecordStorage.setMessageFlag(message.viewType, message.type, true);
							message.incoming = true;

							requestRepaint();
						}

						owner.showChatMessageAt(message.viewType, message, mode);
					}

					// voicemail notification
					else if (message.viewType == 7) {
						ChatMessage chatMessage = ChatMessage.fromRaw(message);
						RecordStorage.setMessageFlag(message.viewType, message.type, true);

						if (!message.incoming) {
							RecordStorage.setMessageFlag(message.viewType, message.type, true);
							message.incoming = true;

							requestRepaint();
						}

						owner.showFileTransferAt(14, chatMessage, mode);
					}
				} else if (isCallLog()) {
					Message selectedMessage = (Message) messages.elementAt(selectedIndex);

					RosterContact contact = new RosterContact(selectedMessage.from, null, null, null, 8, null);

					owner.updateContactInGroups(MainController.getPendingContact());
					// the answer removes the queue's first request (MainController.onSizeChanged): the chosen one goes first
					Vector queue = MainController.getPendingQueue();
					synchronized (queue) {
						queue.insertElementAt(queue.elementAt(selectedIndex), 0);
						queue.removeElementAt(selectedIndex + 1);
					}
					owner.showContactActionAt(1, contact, mode);
				}
			}
		}

		return false;
	}

	/**
	 * Paints the list of messages
	 * 
	 * @param g
	 *            Graphics to paint onto
	 */
	public void paint(Graphics g) {
		if (messages != null && messages.size() > 0) {
			// Rows are laid out from the item's top position shifted by the scroll offset; only
			// rows overlapping the view are drawn.
			int top = index + scrollOffset;

			// Paint each message
			int count = messages.size();
			for (int i = 0; i < count; i++) {
				// Row is visible
				if (top + rowHeight > index && top < index + viewHeight) {
					// Selection
					if (i == selectedIndex) {
						// Pressed shade
						if (pressed) {
							g.setColor(0x336699);
						}
						// Normal shade
						else {
							g.setColor(0x6699CC);
						}

						// Highlight by an extra pixel in each direction
						g.fillRect(kind + 1, top + 1, visibleLength - 2, rowHeight - 2);
					}

					Message message = (Message) messages.elementAt(i);
					Image dataType = getMessageIcon(message.viewType, message.incoming);
					Image messageType = getTypeIcon(message.viewType);

					// Icon
					if (dataType != null) {
						g.drawImage(dataType, (kind + 2), top + ((rowHeight - dataType.getHeight()) / 2),
								Graphics.LEFT | Graphics.TOP);

						if (messageType != null) {
							// The type badge is anchored at its bottom right, on the bottom right
							// corner of the main icon.
							g.drawImage(messageType, (kind + 2) + dataType.getWidth(),
									top + ((rowHeight - dataType.getHeight()) / 2) + dataType.getHeight(),
									Graphics.RIGHT | Graphics.BOTTOM);
						}
					}

					// not read icon
					if (!message.incoming) {
						// draw not read icon
						g.drawImage(getNewIcon(), (kind + 2), top + ((rowHeight - dataType.getHeight()) / 2),
								Graphics.LEFT | Graphics.TOP);
					}

					if (i == selectedIndex) {
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0x000000);
					}

					// Draw the body
					int padding = 4;
					Font font = null;
					String text;

					if (dataType != null) {
						padding += dataType.getWidth();
					}

					if (!message.incoming) {
						font = boldFont;
					} else {
						font = textFont;
						g.setFont(textFont);
					}

					g.setFont(font);

					text = message.body;

					// call log entries show their count
					if (message.viewType == 4) {
						if (message.status > 1) {
							text += " (" + message.status + ")";
						}
					}

					g.drawString(TextUtils.truncateText(font, availableWidth - padding, text), (kind + 2) + padding,
							top + boldSpan + 2, Graphics.LEFT | Graphics.BASELINE);

					g.setFont(timeFont);

					int dateOffset = firstLineHeight + timeSpan + 1;

					// Type 5 rows have no date line.
					if (message.viewType != 5) {
						// Draw date
						text = message.date + " " + message.time;

						g.drawString(TextUtils.truncateText(font, availableWidth - padding, text), (kind + 2) + padding,
								top + dateOffset, Graphics.LEFT | Graphics.BASELINE);
					}
				}

				top += rowHeight;
			}
		}
	}

	/**
	 * 
	 * @see unnamed.FormItem#isFocusable()
	 */
	public boolean isFocusable() {
		return false;
	}

	/**
	 * Returns the height of the view
	 * 
	 * @see unnamed.FormItem#getPreferredHeight()
	 */
	public int getPreferredHeight() {
		return viewHeight;
	}

	/**
	 * Check if the screen for call log
	 * 
	 * @return True if the mode is the call log mode (5)
	 */
	public boolean isCallLog() {
		if (mode == 5) {
			return true;
		}

		return false;
	}

	/**
	 * Get the icon of messages
	 * 
	 * @return The icon of message
	 */
	private Image getMessageIcon(int type, boolean read) {
		switch (type) {
		// call log
		case 4: {
			if (callIcon == null) {
				callIcon = owner.getMediaHelper().loadImage("call");
			}

			return callIcon;
		}

			// Message types
		default: {
			if (!read) {
				if (messageIcon == null) {
					messageIcon = owner.getMediaHelper().loadImage("message");
				}

				return messageIcon;
			} else {

				if (readIcon == null) {
					readIcon = owner.getMediaHelper().loadImage("readmessage");
				}

				return readIcon;
			}
		}
		}
	}

	/**
	 * Get not read icon
	 * 
	 * @return icon of an unread message
	 */
	private Image getNewIcon() {
		if (newIcon == null) {
			newIcon = owner.getMediaHelper().loadImage("new");
		}

		return newIcon;
	}

	/**
	 * Get the icon of message type
	 * 
	 * @return The icon of the type
	 */
	private Image getTypeIcon(int type) {
		switch (type) {
		case 3: {
			if (alertIcon == null) {
				alertIcon = owner.getMediaHelper().loadImage("notificationbuzz");
			}

			return alertIcon;
		}

		case 5: {
			if (authIcon == null) {
				authIcon = owner.getMediaHelper().loadImage("notificationauth");
			}

			return authIcon;
		}

		case 6: {
			if (fileIcon == null) {
				fileIcon = owner.getMediaHelper().loadImage("notificationfile");
			}

			return fileIcon;
		}

		case 7: {
			if (voicemailIcon == null) {
				voicemailIcon = owner.getMediaHelper().loadImage("notificationvoicemail");
			}

			return voicemailIcon;
		}

		default: {
			return null;
		}
		}
	}
}

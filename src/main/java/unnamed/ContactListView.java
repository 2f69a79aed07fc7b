/*
 * Shows the main screen's scrolling list: two fixed rows, then a header for each container in the
 * contacts vector (contact group, chat room list or address book), followed by that container's
 * rows while it is expanded. setContacts and rebuildItems flatten the containers into the items
 * vector, attach a display object to each header and row, and work out truncated labels and icon
 * positions up front, so paint only reads them. handleKey moves selectedIndex and selectedItem
 * together, adjusts scrollOffset, and sends FIRE and RIGHT to screen menus or network requests.
 * requestRoomInfo registers this view as the stanza listener, and onStanza writes the returned
 * room details into the room labels. Key handling, rebuilding and painting share items,
 * selectedIndex and scrollOffset, and each locks items while it uses them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list for the main screen. Row 0 is always Messages and row 1 is always Gallery; they
 * are followed by section headers, each with its rows. The scroll offset is 0 or
 * negative.
 */
public class ContactListView extends FormItem implements StanzaListener {

	/**
	 * Flattened rows in display order. A position in this vector is the row index that
	 * selectedIndex, isRowVisible and paint use.
	 */
	private Vector items;
	/**
	 * Containers passed to setContacts. rebuildItems walks them in order to build items.
	 */
	private Vector contacts;
	/**
	 * Size of contacts at the last rebuild that had contacts. updateContact loops up to this count
	 * rather than the vector's current size.
	 */
	private int contactCount;
	private RecentContactList chatRoomList;
	private AppSettings settings;

	/**
	 * selectedIndex and selectedItem are meant to name the same row. keepSelectionVisible and
	 * setSelectedIndex set both at once.
	 */
	private int selectedIndex;
	private Object selectedItem;
	private Font font;
	/**
	 * Baseline offset added to a row's top when drawing text. It is taken once from the chosen
	 * font.
	 */
	private int fontAscent;
	/**
	 * Static, so every instance shares it and each constructor overwrites it with a quarter of the
	 * online icon's width.
	 */
	private static int statusOffset;

	/**
	 * X where contact, room and bookmark names start: the main icon's width plus 4 plus
	 * statusOffset.
	 */
	private int textX;
	/**
	 * X where header and fixed-row labels start. It is also taken off the width allowed when
	 * truncating those labels.
	 */
	private int textIndent;

	/**
	 * These place the small status overlay so that its right edge matches the main icon's right
	 * edge and it is centred vertically on the icon.
	 */
	private int iconOffsetX;
	private int iconOffsetY;

	private Image awayIcon;
	private Image dndIcon;
	private Image unknownIcon;

	private Image onlineIcon;
	private Image dimmedOnlineIcon;

	/**
	 * Service-specific icons start null. getPresenceIcon loads each one on first use, and each
	 * dimmed one is a grayscale copy of its coloured icon.
	 */
	private Image gtalkOnlineIcon;
	private Image dimmedGtalkIcon;

	private Image msnOnlineIcon;
	private Image dimmedMsnIcon;

	private Image yahooOnlineIcon;
	private Image dimmedYahooIcon;

	private Image aimOnlineIcon;
	private Image dimmedAimIcon;

	private Image icqOnlineIcon;
	private Image dimmedIcqIcon;

	private Image skypeOnlineIcon;
	private Image skypeOfflineIcon;

	private Image xmppOnlineIcon;
	private Image dimmedXmppIcon;

	private Image hyvesOnlineIcon;
	private Image dimmedHyvesIcon;

	private Image gaduOnlineIcon;
	private Image dimmedGaduIcon;

	private Image chatroomIcon;
	private Image dimmedChatroomIcon;

	/**
	 * Loaded lazily in paint, the first time a subscribed room is drawn.
	 */
	private Image lockIcon;
	private Image phonebookIcon;

	private Image mobileResourceIcon;
	private Image pcResourceIcon;
	private Image webResourceIcon;

	private Image messagesIcon;

	private Image groupCollapsedIcon;
	private Image groupExpandedIcon;
	
	private Image chatroomsCollapsedIcon;
	private Image chatroomsExpandedIcon;
	
	private Image newMessagesIcon;
	
	private Image galleryIcon;
		
	/**
	 * Height in pixels of the visible window. Rows are clipped against it and scrolling is limited
	 * by it.
	 */
	private int viewHeight;
	/**
	 * Height of every row. contentHeight is always items.size() times this value.
	 */
	private int rowHeight;

	public ContactListView(int width, int height, int leftMargin, int topMargin, Font defaultFont, BaseScreen parentScreen) {
		super(0, 20, 0, 0, 0, 0, parentScreen);
		this.selectedIndex = 0;
		this.settings = owner.getDefaultEntry();
		this.visibleLength = width;
		this.totalLength = visibleLength;
		updateVisibleLength();
		this.viewHeight = height;
		this.marginLeft = leftMargin;
		this.marginTop = topMargin;

		if (defaultFont != null) {
			font = defaultFont;
		} else {
			// Used when no font is given, so font is never null after construction.
			font = MediaPlayerHelper.defaultFont;
		}

		fontAscent = MediaPlayerHelper.getFontSpan(font);
		awayIcon = owner.getMediaHelper().loadImage("away");
		dndIcon = owner.getMediaHelper().loadImage("dnd");
		unknownIcon = owner.getMediaHelper().loadImage("unknown");
		onlineIcon = owner.getMediaHelper().loadImage("nimbuzzonline");
		// Offline presence is drawn with grayscale copies of the coloured icons.
		dimmedOnlineIcon = TextUtils.toGrayscale(onlineIcon);
		chatroomIcon = owner.getMediaHelper().loadImage("chatroomjoined");
		dimmedChatroomIcon = TextUtils.toGrayscale(chatroomIcon);
		phonebookIcon = owner.getMediaHelper().loadImage("phonebook");
		mobileResourceIcon = owner.getMediaHelper().loadImage("resourcemobile");
		pcResourceIcon = owner.getMediaHelper().loadImage("resourcepc");
		webResourceIcon = owner.getMediaHelper().loadImage("resourceweb");
		messagesIcon = owner.getMediaHelper().loadImage("messages");
		newMessagesIcon = owner.getMediaHelper().loadImage("new");
		groupCollapsedIcon = owner.getMediaHelper().loadImage("groupcollapsed");
		groupExpandedIcon = owner.getMediaHelper().loadImage("groupexpanded");
		chatroomsCollapsedIcon = owner.getMediaHelper().loadImage("chatroomscollapsed");
		chatroomsExpandedIcon = owner.getMediaHelper().loadImage("chatroomsexpanded");
		galleryIcon = owner.getMediaHelper().loadImage("gallery");
		
		// Example: with a 16x16 online icon, statusOffset is 4, rowHeight is 20, and textX is 16 +
		// 4 + 4 = 24.
		statusOffset = onlineIcon.getWidth() / 4;
		rowHeight = onlineIcon.getHeight() + 4;
		textIndent = groupCollapsedIcon.getWidth() + 4;
		textX = onlineIcon.getWidth() + 4 + statusOffset;

		// Example: with a 16 px online icon and an 8 px away icon, the offset is 8, so the overlay
		// covers the icon's right half.
		iconOffsetX = onlineIcon.getWidth() - awayIcon.getWidth();
		iconOffsetY = onlineIcon.getHeight() / 2 - awayIcon.getHeight() / 2;

		// The row must fit the text as well as the icon, so a font taller than the icon raises
		// rowHeight.
		if (rowHeight < font.getHeight() + 4) {
			rowHeight = font.getHeight() + 4;
		}
	}

	public void setContacts(Vector data) {
		this.contacts = data;
		// A fresh items vector must exist before refresh, because rebuildItems locks on it. data
		// must not be null for the same reason, since it is locked too.
		this.items = new Vector();

		refresh();

		// chatRoomList is set only when this setting is false. requestRoomInfo() and the room-info
		// branch of onStanza() rely on it.
		if (!settings.hideChatRooms) {
			this.chatRoomList = owner.getChatRoomList();
		}

		// A new data set always starts with the selection on row 0.
		if (items.size() > 0) {
			selectedIndex = 0;
			selectedItem = items.elementAt(0);
		}

		// Recomputed here as well, because rebuildItems only updates contentHeight when contacts
		// is non-empty.
		contentHeight = items.size() * rowHeight;
	}

	public void rebuildItems(boolean repaint) {
		// Locks items first and then contacts.
		synchronized (items) {
			synchronized (contacts) {
				items.removeAllElements();

				// Rows 0 and 1 are chosen by index in paint and handleKey, so these strings are
				// only placeholders that keep the indices in step. Row 0's count is worked out
				// when it is drawn.
				items.addElement("Messages (3)");
				items.addElement("Gallery");
				if (contacts != null && contacts.size() > 0) {
					// Recorded for updateContact, which runs without rebuilding.
					contactCount = contacts.size();
					for (int c = 0; c < contactCount; c++) {
						Widget container = (Widget)contacts.elementAt(c);

						// Group?
						if (container instanceof ContactGroup) {
							ContactGroup group = (ContactGroup)container;

							// A group with a preferred height of 0 gets no header. Its visible
							// contacts are still added below.
							if (group.getPreferredHeight() > 0) {
								items.addElement(group);

								// The first time a header is seen, its model is created and
								// labelled. Passing repaint=true relabels every header and row,
								// even ones already built.
								boolean needsRepaint = (group.getModel() == null);
								if (needsRepaint) {
									group.initModel();
								}

								if (needsRepaint || repaint) {
									updateItemLabel(group);
								}
							}

							if (group.visible) {
								Vector groupContacts = group.getVisibleContacts();
								int groupContactsCount = groupContacts.size();
								for (int g = 0; g < groupContactsCount; g++) {
									RosterContact contact = (RosterContact)groupContacts.elementAt(g);

									items.addElement(contact);

									// Rows follow the same rule: the display object is created
									// once and relabelled when new or when repaint is set.
									boolean needsRepaint2 = (contact.getPicture() == null);
									if (needsRepaint2) {
										contact.createPicture();
									}

									if (needsRepaint2 || repaint) {
										layoutContactLabels(contact);
									}
								}
							}
						// ChatRooms?
						} else if (container instanceof RecentContactList) {
							RecentContactList chatrooms = (RecentContactList)container;

							items.addElement(chatrooms);

							boolean needsRepaint = (chatrooms.getModel() == null);
							if (needsRepaint) {
								chatrooms.initModel();
							}

							if (needsRepaint || repaint) {
								updateItemLabel(chatrooms);
							}

							if (chatrooms.visible) {
								Vector recentChats = chatrooms.getItems();
								int recentChatsCount = recentChats.size();
								for (int g = 0; g < recentChatsCount; g++) {
									ChatRoom room = (ChatRoom)recentChats.elementAt(g);

									items.addElement(room);

									boolean needsRepaint2 = (room.getExtraInfo() == null);
									if (needsRepaint2) {
										room.initExtra();
									}

									if (needsRepaint2 || repaint) {
										// Passing nulls keeps any status and avatar already stored
										// on the room, so a rebuild does not erase room info.
										updateChatroomLabel(room, null, null);
									}
								}
							}
						// Address book?
						} else if (container instanceof ContactList) {
							ContactList bookmarks = (ContactList)container;

							items.addElement(bookmarks);

							boolean needsRepaint = (bookmarks.getModel() == null);
							if (needsRepaint) {
								bookmarks.initModel();
							}

							if (needsRepaint || repaint) {
								updateItemLabel(bookmarks);
							}

							if (bookmarks.visible) {
								Vector recentChats = bookmarks.getItems();
								int recentChatsCount = recentChats.size();
								for (int g = 0; g < recentChatsCount; g++) {
									Contact bookmark = (Contact)recentChats.elementAt(g);

									items.addElement(bookmark);

									boolean needsRepaint2 = (bookmark.getAdapter() == null);
									if (needsRepaint2) {
										bookmark.createAdapter();
									}

									if (needsRepaint2 || repaint) {
										updateBookmarkLabel(bookmark);
									}
								}
							}
						}
					}

					// The scroll range tracks the new row count. Opening or closing a section
					// changes it.
					contentHeight = items.size() * rowHeight;
				}

				if (items.size() > 0) {
					// Items always holds at least the two fixed rows here, so the selection clamp
					// in keepSelectionVisible has a row to point at.
					keepSelectionVisible();
				}
			}
		}

		// Asked for after both locks are released.
		requestRepaint();
	}

	public void keepSelectionVisible() {
		// A selected header is followed by identity, because its index moves when sections above
		// it open or close. If it has gone, the selection goes back to row 0.
		if (selectedItem instanceof ContactGroup) {
			selectedIndex = items.indexOf(selectedItem);
			if (selectedIndex == -1) {
				selectedIndex = 0;
				selectedItem = items.elementAt(0);
			}
		} else {
			// Any other selection keeps its index and is clamped to the last row. Example: 10 rows
			// and index 12 gives index 9.
			if (selectedIndex > 0 && selectedIndex > items.size() - 1) {
				selectedIndex = items.size() - 1;
			}
			selectedItem = items.elementAt(selectedIndex);
		}

		// Scroll so that the selected row is visible
		if (!isRowVisible(selectedIndex)) {
			// A row above the top edge is pulled down to the top; otherwise the row's bottom is
			// put on viewHeight. Example: index 0, rowHeight 20, viewHeight 100, offset 0, row 6:
			// rowY is 120, so the offset becomes 0 - (120 + 20 - 100) = -40.
			int rowY = index + scrollOffset + selectedIndex * rowHeight;
			if (rowY < 0) {
				scrollOffset = scrollOffset + (-rowY + index);
			} else {
				scrollOffset = scrollOffset - (rowY + rowHeight - viewHeight);
			}
		}

		// Avoid empty space below the last row
		if (!isRowVisible(0) && isRowVisible(items.size() - 1)) {
			int rowY = index + scrollOffset + ((items.size() - 1) * rowHeight);
			int dy = (index + viewHeight) - rowY - rowHeight;
			scrollOffset = scrollOffset + dy;
		} else if (isRowVisible(0)) {
			scrollOffset = 0;
		}
	}

	public void refresh() {
		rebuildItems(false);
	}

	public void onEnter() {
		// Room details are only fetched while the chat room section is expanded and its rows are
		// shown.
		if (!settings.hideChatRooms && chatRoomList != null && chatRoomList.visible) {
			requestRoomInfo();
		}
	}

	/**
	 * Relabels one contact, then recounts every group header, because a presence change alters the
	 * online count in the header label.
	 */
	public void updateContact(RosterContact contact) {
		if (contact.getPicture() == null) {
			contact.createPicture();
		}

		layoutContactLabels(contact);

		synchronized (contacts) {
			// Loops to contactCount from the last rebuild. Each container's model is created if
			// missing, but only group headers get a new label.
			for (int i = 0; i < contactCount; i++) {
				Widget group = (Widget)contacts.elementAt(i);
				boolean needsRepaint = (group.getModel() == null);

				if (needsRepaint) {
					group.initModel();
				}

				if (group instanceof ContactGroup) {
					updateItemLabel((ContactGroup)group);
				}
			}
		}
	}

	private void updateItemLabel(Widget item) {
		if (item instanceof ContactGroup) {
			ContactGroup group = (ContactGroup)item;
			StringBuffer sb = new StringBuffer();
			// The group label is the name plus " (online/total)", where total is
			// getPreferredHeight.
			sb.append(" (");
			sb.append(group.countOnline());
			sb.append("/");
			sb.append(group.getPreferredHeight());
			sb.append(")");
			String appendix = sb.toString();

			int appendixWidth = font.stringWidth(appendix);
			// The suffix width is reserved before truncating, so only the name is shortened.
			// Example: visibleLength 200, kind 0, textIndent 20, suffix 30 px: the name gets 150
			// px.
			String s = new StringBuffer().append(TextUtils.truncateText(font, visibleLength - kind - textIndent - appendixWidth, group.label)).append(appendix).toString();
			group.getModel().label = s;
		} else if (item instanceof RecentContactList) {
			RecentContactList chatrooms = (RecentContactList)item;
			String s = TextUtils.truncateText(font, visibleLength - kind - textIndent, chatrooms.label);
			chatrooms.getModel().label = s;
		} else if (item instanceof ContactList) {
			ContactList bookmarks = (ContactList)item;
			String s = TextUtils.truncateText(font, visibleLength - kind - textIndent, bookmarks.label);
			bookmarks.getModel().label = s;
		}
	}

	private void layoutContactLabels(RosterContact contact) {
		ContactEntry e = contact.getPicture();
		// level is cleared so that flags from an earlier layout don't survive when a resource goes
		// away.
		e.level = 0;

		boolean hasPhone = hasPhonebookEntry(contact);
		boolean hasMobile = hasMobileFlag(contact);
		boolean hasPc = hasPcFlag(contact);

		// Resource icons are laid out leftwards from 2 px inside the right edge. rank, offset and
		// length hold the x of each icon, and availX ends at the leftmost one.
		int availW = visibleLength - 2;
		int availX = availW;

		// Resource icons are placed from the right edge; bit 1 = PC, 2 = mobile, 4 = web
		if (hasPhone) {
			e.level |= 1;
			e.rank = availW - pcResourceIcon.getWidth();
			availX = e.rank;
		}
		if (hasMobile) {
			e.level |= 2;
			if (!hasPhone) {
				e.offset = availW - mobileResourceIcon.getWidth();
			} else {
				e.offset = availW - pcResourceIcon.getWidth() - mobileResourceIcon.getWidth();
			}
			availX = e.offset;
		}
		if (hasPc) {
			e.level |= 4;

			if (!hasPhone && !hasMobile) {
				e.length = availW - webResourceIcon.getWidth();
			} else if (hasPhone && hasMobile) {
				// Example: visibleLength 200 and 12 px icons with all three flags: rank is 186,
				// offset is 174, length is 162, and the name gets 162 - textX pixels.
				e.length = availW - pcResourceIcon.getWidth() - mobileResourceIcon.getWidth() - webResourceIcon.getWidth();
			} else {
				e.length = availW - pcResourceIcon.getWidth() - webResourceIcon.getWidth();
			}
			availX = e.length;
		}

		// The name is truncated to the space between textX and the leftmost resource icon.
		e.text = TextUtils.truncateText(font, availX - textX, contact.displayName);
	}

	private void updateChatroomLabel(ChatRoom room, String status, String avatarUrl) {
		StringBuffer sb = new StringBuffer(room.name);
		// Only a pair of non-null values replaces the stored info. A null pair, as rebuildItems
		// passes, keeps the previous values.
		if (status != null && avatarUrl != null) {
			room.getExtraInfo().status = status;
			room.getExtraInfo().avatarUrl = avatarUrl;
		}

		// The label becomes "name (status/avatarUrl)" only once both parts are known; otherwise it
		// is the bare name.
		if (room.getExtraInfo().status != null && room.getExtraInfo().avatarUrl != null) {
			sb.append(" (");
			sb.append(room.getExtraInfo().status);
			sb.append("/");
			sb.append(room.getExtraInfo().avatarUrl);
			sb.append(")");
		}

		String s = TextUtils.truncateText(font, visibleLength - kind - textIndent, sb.toString());
		room.getExtraInfo().name = s;
	}

	private void updateBookmarkLabel(Contact contact) {
		String s = TextUtils.truncateText(font, visibleLength - kind - textIndent, contact.getDisplayName());
		contact.getAdapter().text = s;
	}

	/**
	 * True only when the whole row lies within 0..viewHeight. With rowHeight 20, viewHeight 100
	 * and scrollOffset -40, row 2 starts at 0 and is visible, while row 7 ends at 120 and is not.
	 */
	private boolean isRowVisible(int itemIndex) {
		int rowY = scrollOffset + itemIndex * rowHeight;
		return (rowY >= 0 && rowY + rowHeight <= viewHeight);
	}

	/**
	 * Picks the main presence icon from the contact's icon index and service type. Coloured and
	 * grayscale icons are loaded on first use and cached in fields.
	 */
	private Image getPresenceIcon(RosterContact contact) {
		Image icon = null;

		// Indices 1 to 4 get the coloured icon for the service. An unmatched service type uses the
		// generic online icon.
		switch (contact.getIconIndex()) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (contact.serviceType.equals("gtalk")) {
					if (gtalkOnlineIcon == null) {
						gtalkOnlineIcon = owner.getMediaHelper().loadImage("gtalkonline");
					}

					icon = gtalkOnlineIcon;
				} else if (contact.serviceType.equals("msn")) {
					if (msnOnlineIcon == null) {
						msnOnlineIcon = owner.getMediaHelper().loadImage("msnonline");
					}

					icon = msnOnlineIcon;
				} else if (contact.serviceType.equals("yahoo")) {
					if (yahooOnlineIcon == null) {
						yahooOnlineIcon = owner.getMediaHelper().loadImage("yahooonline");
					}

					icon = yahooOnlineIcon;
				} else if (contact.serviceType.equals("aim")) {
					if (aimOnlineIcon == null) {
						aimOnlineIcon = owner.getMediaHelper().loadImage("aimonline");
					}

					icon = aimOnlineIcon;
				} else if (contact.serviceType.equals("icq")) {
					if (icqOnlineIcon == null) {
						icqOnlineIcon = owner.getMediaHelper().loadImage("icqonline");
					}

					icon = icqOnlineIcon;
				} else if (contact.serviceType.equals("skype")) {
					if (skypeOnlineIcon == null) {
						skypeOnlineIcon = owner.getMediaHelper().loadImage("skypeonline");
					}

					icon = skypeOnlineIcon;
				} else if (contact.serviceType.equals("xmpp")) {
					if (xmppOnlineIcon == null) {
						xmppOnlineIcon = owner.getMediaHelper().loadImage("xmpponline");
					}

					icon = xmppOnlineIcon;
				} else if (contact.serviceType.equals("hyves")) {
					if (hyvesOnlineIcon == null) {
						hyvesOnlineIcon = owner.getMediaHelper().loadImage("hyvesonline");
					}

					icon = hyvesOnlineIcon;
				} else if (contact.serviceType.equals("gadugadu")) {
					if (gaduOnlineIcon == null) {
						gaduOnlineIcon = owner.getMediaHelper().loadImage("gadugaduonline");
					}

					icon = gaduOnlineIcon;
				} else {
					icon = onlineIcon;
				}
				break;
			// Every other index, including 0 and 5, gets the grayscale icon. The dimmed icon is
			// built from the coloured one, which is loaded first if needed. One service type loads
			// its own offline image instead of a grayscale copy.
			default:
				if (contact.serviceType.equals("gtalk")) {
					if (dimmedGtalkIcon == null) {
						if (gtalkOnlineIcon == null) {
							gtalkOnlineIcon = owner.getMediaHelper().loadImage("gtalkonline");
						}

						dimmedGtalkIcon = TextUtils.toGrayscale(gtalkOnlineIcon);
					}

					icon = dimmedGtalkIcon;
				} else if (contact.serviceType.equals("msn")) {
					if (dimmedMsnIcon == null) {
						if (msnOnlineIcon == null) {
							msnOnlineIcon = owner.getMediaHelper().loadImage("msnonline");
						}

						dimmedMsnIcon = TextUtils.toGrayscale(msnOnlineIcon);
					}

					icon = dimmedMsnIcon;
				} else if (contact.serviceType.equals("yahoo")) {
					if (dimmedYahooIcon == null) {
						if (yahooOnlineIcon == null) {
							yahooOnlineIcon = owner.getMediaHelper().loadImage("yahooonline");
						}

						dimmedYahooIcon = TextUtils.toGrayscale(yahooOnlineIcon);
					}

					icon = dimmedYahooIcon;
				} else if (contact.serviceType.equals("aim")) {
					if (dimmedAimIcon == null) {
						if (aimOnlineIcon == null) {
							aimOnlineIcon = owner.getMediaHelper().loadImage("aimonline");
						}

						dimmedAimIcon = TextUtils.toGrayscale(aimOnlineIcon);
					}

					icon = dimmedAimIcon;
				} else if (contact.serviceType.equals("icq")) {
					if (dimmedIcqIcon == null) {
						if (icqOnlineIcon == null) {
							icqOnlineIcon = owner.getMediaHelper().loadImage("icqonline");
						}

						dimmedIcqIcon = TextUtils.toGrayscale(icqOnlineIcon);
					}

					icon = dimmedIcqIcon;
				} else if (contact.serviceType.equals("skype")) {
					if (skypeOfflineIcon == null) {
						skypeOfflineIcon = owner.getMediaHelper().loadImage("skypeoffline");
					}

					icon = skypeOfflineIcon;
				} else if (contact.serviceType.equals("xmpp")) {
					if (dimmedXmppIcon == null) {
						if (xmppOnlineIcon == null) {
							xmppOnlineIcon = owner.getMediaHelper().loadImage("xmpponline");
						}

						dimmedXmppIcon = TextUtils.toGrayscale(xmppOnlineIcon);
					}

					icon = dimmedXmppIcon;
				} else if (contact.serviceType.equals("hyves")) {
					if (dimmedHyvesIcon == null) {
						if (hyvesOnlineIcon == null) {
							hyvesOnlineIcon = owner.getMediaHelper().loadImage("hyvesonline");
						}

						dimmedHyvesIcon = TextUtils.toGrayscale(hyvesOnlineIcon);
					}

					icon = dimmedHyvesIcon;
				} else if (contact.serviceType.equals("gadugadu")) {
					if (dimmedGaduIcon == null) {
						if (gaduOnlineIcon == null) {
							gaduOnlineIcon = owner.getMediaHelper().loadImage("gadugaduonline");
						}

						dimmedGaduIcon = TextUtils.toGrayscale(gaduOnlineIcon);
					}

					icon = dimmedGaduIcon;
				} else {
					icon = dimmedOnlineIcon;
				}
		}

		return icon;
	}

	/**
	 * Returns the unknown-state icon only for icon index 0, and null otherwise. paint draws it
	 * only when there is no status overlay.
	 */
	private Image getUnknownIcon(RosterContact contact) {
		Image icon = null;

		if (contact.getIconIndex() == 0) {
			icon = unknownIcon;
		}

		return icon;
	}

	/**
	 * Maps the icon index to an overlay: 2 or 3 is away, 4 is do-not-disturb, and any other index
	 * gets none.
	 */
	private Image getStatusIcon(RosterContact contact) {
		Image icon = null;

		switch (contact.getIconIndex()) {
			case 2:
			case 3:
				icon = awayIcon;
				break;
			case 4:
				icon = dndIcon;
				break;
		}

		return icon;
	}

	/**
	 * Overlay for a resource icon. Level 1 looks up the entry found by findPhoneEntry and level 2
	 * the one found by findMobileEntry. That entry's count uses the same codes as the icon index.
	 */
	private Image getProtocolIcon(RosterContact contact, int level) {
		Image icon = null;
		ContactResource entry = null;

		// Indices 0 and 5 never get a resource overlay.
		if (contact.getIconIndex() != 5 && contact.getIconIndex() != 0) {
			if (contact.getResources() != null) {
				switch (level) {
					case 1:
						entry = findPhoneEntry(contact);
						break;
					case 2:
						entry = findMobileEntry(contact);
						break;
				}

				if (entry != null) {
					if (entry.count == 4) { // DND
						icon = dndIcon;
					} else if (entry.count == 2 || entry.count == 3) { // Away
						icon = awayIcon;
					}
				}
			} else {
				// With no resource list, the contact-wide status is used instead.
				icon = getStatusIcon(contact);
			}
		}

		return icon;
	}

	/**
	 * True when the contact advertises the midp or mobile feature. In layoutContactLabels this
	 * sets bit 2, the mobile resource icon.
	 */
	private boolean hasMobileFlag(RosterContact contact) {
		if (contact.getIconIndex() != 5 && contact.getIconIndex() != 0) {
			return contact.hasFeature(ChatClient.midpFeature) || contact.hasFeature(ChatClient.mobileFeature);
		} else {
			return false;
		}
	}

	/**
	 * True when findPhoneEntry finds a resource. layoutContactLabels uses this for bit 1 and the
	 * pcResourceIcon.
	 */
	private boolean hasPhonebookEntry(RosterContact contact) {
		if (contact.getIconIndex() != 5 && contact.getIconIndex() != 0) {
			return findPhoneEntry(contact) != null;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first resource with priority 2 that carries the windows or pc feature. If none
	 * does, a quabedor contact with availability 2 and neither feature flag falls back to its first
	 * resource.
	 */
	private ContactResource findPhoneEntry(RosterContact contact) {
		ContactResource entry = null;

		Vector resources = contact.getResources();
		if (resources != null) {
			int resourceCount = resources.size();
			// An empty resource list returns null, so the fallback below only runs when there is
			// at least one resource.
			if (resourceCount > 0) {
				for (int i = 0; i < resourceCount; i++) {
					ContactResource e = (ContactResource)resources.elementAt(i);
					if (e.priority == 2 && (e.containsText(ChatClient.windowsFeature) || e.containsText(ChatClient.pcFeature))) {
						entry = e;
						break;
					}
				}

				if (entry == null && !hasMobileFlag(contact) && !hasPcFlag(contact) && contact.availability == 2 && contact.serviceType.equals("quabedor")) {
					entry = (ContactResource)resources.elementAt(0);
				}
			}
		}

		return entry;
	}

	/**
	 * Returns the first resource with priority 2 that carries the midp or mobile feature. Unlike
	 * findPhoneEntry, it has no fallback.
	 */
	private ContactResource findMobileEntry(RosterContact contact) {
		ContactResource entry = null;

		Vector resources = contact.getResources();
		if (resources != null) {
			int resourceCount = resources.size();
			if (resourceCount > 0) {
				for (int i = 0; i < resourceCount; i++) {
					ContactResource e = (ContactResource)resources.elementAt(i);
					if (e.priority == 2 && (e.containsText(ChatClient.midpFeature) || e.containsText(ChatClient.mobileFeature))) {
						entry = e;
						break;
					}
				}
			}
		}

		return entry;
	}

	/**
	 * True when the contact advertises the wap or web feature. In layoutContactLabels this sets
	 * bit 4, the web resource icon.
	 */
	private boolean hasPcFlag(RosterContact contact) {
		if (contact.getIconIndex() != 5 && contact.getIconIndex() != 0) {
			return contact.hasFeature(ChatClient.wapFeature) || contact.hasFeature(ChatClient.webFeature);
		} else {
			return false;
		}
	}

	public boolean handleKey(int keyCode, int gameCode) {
		synchronized (items) {
			if (items == null || items.size() <= 0) {
				return false;
			}

			int delta = rowHeight;
			// Each direction ignores its digit key ('8', '2', '4', '6', '5'). Such a press matches
			// no branch and the method returns false.
			if (gameCode == Canvas.DOWN && keyCode != '8') {
				int nextIndex = selectedIndex + 1;
				boolean dataAvailable = (nextIndex < items.size());
				if (dataAvailable) {
					selectedIndex = selectedIndex + 1;
					selectedItem = items.elementAt(selectedIndex);

					// Scrolls only when the newly selected row is not fully visible, and then by
					// at most one row.
					if (!isRowVisible(nextIndex)) {
						int destY = scrollOffset;
						// Limits the step to the content left below the view, so the last row
						// lands on the bottom edge. With contentHeight 200, viewHeight 100 and
						// scrollOffset -90, only 10 remains.
						int scrollableSpace = contentHeight - (viewHeight + -destY) ;
						if (delta > scrollableSpace) {
							delta = scrollableSpace;
						}
						scrollOffset = scrollOffset - delta;
					}
				} else {
					// Moving down past the last row wraps the selection to row 0 and resets the
					// scroll.
					scrollOffset = 0;
					selectedIndex = 0;
					selectedItem = items.elementAt(selectedIndex);
				}

				return true;
			} else if (gameCode == Canvas.UP && keyCode != '2') {
				int nextIndex = selectedIndex - 1;
				boolean dataAvailable = nextIndex >= 0;
				if (dataAvailable) {
					selectedIndex = selectedIndex - 1;
					selectedItem = items.elementAt(selectedIndex);

					if (!isRowVisible(nextIndex)) {
						int destY = scrollOffset;
						// The space above is -scrollOffset, so the offset never goes past 0.
						// Example: offset -10 with rowHeight 20 scrolls by 10 and ends at 0.
						int scrollableSpace = -destY;
						if (delta > scrollableSpace) {
							delta = scrollableSpace;
						}
						scrollOffset = scrollOffset + delta;
					}
				} else {
					// Moving up from row 0 wraps to the last row. Example: contentHeight 200 and
					// viewHeight 100 give offset -100; content that fits is clamped to 0.
					scrollOffset = viewHeight - contentHeight;
					if (scrollOffset > 0) {
						scrollOffset = 0;
					}
					selectedIndex = items.size() - 1;
					selectedItem = items.elementAt(selectedIndex);
				}

				return true;
			} else if (gameCode == Canvas.LEFT && keyCode != '4') { // Collapse section
				// Collapses the section around the selection. This branch has no return, so it
				// falls through to return false.
				collapseCurrentGroup();
			} else if (gameCode == Canvas.RIGHT && keyCode != '6') {
				// RIGHT opens a chat or the phonebook directly. On other headers, activateItem
				// expands a collapsed section and opens the menu of an expanded or empty one.
				Object o = items.elementAt(selectedIndex);
				
				if (selectedIndex == 0) { // Messages
					((MainMenuScreen)parentScreen).showMessagesMenu();
				} else if (selectedIndex == 1) { // Gallery
					owner.showFileTransfer(51, null);
				} else {
					if (o instanceof RosterContact) {
						openChat((RosterContact)o);
					} else if (o instanceof ContactList) {
						owner.showPhonebook();
					} else {
						activateItem();
					}
				}

				return true;
			} else if (gameCode == Canvas.FIRE && keyCode != '5') {
				if (selectedIndex == 0) { // Messages
					((MainMenuScreen)parentScreen).showMessagesMenu();
				} else if (selectedIndex == 1) { // Gallery
					owner.showFileTransfer(51, null);
				} else {
					Object o = items.elementAt(selectedIndex);
					if (o instanceof RecentContactList) {
						((MainMenuScreen)parentScreen).showChatRoomsMenu();
					} else if (o instanceof ChatRoom) {
						joinChatroom((ChatRoom)o);
					} else if (o instanceof ContactList) {
						owner.showPhonebook();
					} else if (o instanceof ContactGroup) {
						showGroupDetail((ContactGroup)o);
					} else if (o instanceof RosterContact) {
						openChat((RosterContact)o);
					}
				}

				// Clears the pressed state, so the selected row is drawn with the bar again on the
				// next paint.
				pressed = false;
				return true;
			}

			return false;
		}
	}

	/**
	 * Expands a collapsed, non-empty section. With autoCollapseGroups, every other section is collapsed
	 * first, so only one stays open. An expanded or empty section opens its menu instead.
	 */
	public void activateItem() {
		Object o = items.elementAt(selectedIndex);
		if (o == null || !(o instanceof Widget)) {
			return;
		}

		Widget group = (Widget)o;

		// Expand a non-empty collapsed section
		if (group.getPreferredHeight() > 0 && !group.visible) {
			if (settings.autoCollapseGroups) {
				int itemCount = contacts.size();
				for (int i = 0; i < itemCount; i++) {
					Widget collapsable = (Widget)contacts.elementAt(i);
					collapsable.visible = false;
				}
			}

			group.visible = true;

			// Rebuilds before requesting room info, so the room rows exist when onStanza relabels
			// them.
			refresh();

			if (group instanceof RecentContactList) {
				requestRoomInfo();
			}
		} else if (group instanceof RecentContactList) {
			((MainMenuScreen)parentScreen).showChatRoomsMenu();
		} else {
			showGroupDetail((ContactGroup)o);
		}
	}

	/**
	 * Walks up from the selection to the nearest expanded Widget row, collapses it, moves the
	 * selection onto it and rebuilds. The fixed rows hold strings and are skipped. If no expanded
	 * Widget row is found, nothing changes.
	 */
	public void collapseCurrentGroup() {
		for (int i = selectedIndex; i >= 0; i--) {
			Object o = items.elementAt(i);
			if (!(o instanceof Widget)) {
				continue;
			}

			Widget group = (Widget)o;
			if (group.visible) {
				group.visible = false;
				selectedIndex = i;
				refresh();
				break;
			}
		}
	}

	/**
	 * Works on the row at selectedIndex. The menu is told whether that group is last in the
	 * owner's group list.
	 */
	private void showGroupDetail(ContactGroup group) {
		Widget model = (Widget)items.elementAt(selectedIndex);
		((MainMenuScreen)parentScreen).setSelected(model);
		((MainMenuScreen)parentScreen).clearSelection();

		Vector groups = owner.getGroups();
		((MainMenuScreen)parentScreen).showGroupMenu((ContactGroup)model, groups.indexOf((ContactGroup)model) == groups.size() - 1);
	}

	private void joinChatroom(ChatRoom room) {
		// A room that is already online opens directly. Otherwise a progress dialog naming the
		// room is shown, the owner becomes the message listener, and the user discovery request is
		// sent. The reply goes to the owner, not to this view.
		if (room.online) {
			owner.showEntry(room);
		} else {
			owner.showProgressDialog(1, null, null, "Entrée dans le salon de discussion « " + room.name + " » en cours...", (MainMenuScreen)parentScreen, null);
			owner.setChatRoom(room);
			owner.getNetworkManager().setMessageListener(owner);
			owner.getNetworkManager().sendDiscoverRoomUsers(room.name);
		}
	}

	private void openChat(RosterContact contact) {
		((MainMenuScreen)parentScreen).setSelected(contact);
		((MainMenuScreen)parentScreen).clearSelection();
		((MainMenuScreen)parentScreen).showContactMenu(contact);
	}

	public void paint(Graphics g) {
		synchronized (items) {
			if (items == null || items.size() <= 0) {
				return;
			}

			int rowX = kind;
			int rowY = index + scrollOffset + marginLeft;
			int rowCount = items.size();

			for (int i = 0; i < rowCount; i++) {
				// Every row advances rowY, but only rows that overlap the window from index to
				// index + viewHeight are drawn, including partly visible ones.
				if (rowY + rowHeight > index && rowY < index + viewHeight) {
					if (i == selectedIndex) {
						// When pressed, the selection is a solid fill; otherwise it is the bar.
						// Text is drawn white on either.
						if (pressed) {
							g.setColor(0x336699);
							g.fillRect(rowX + 1, rowY, visibleLength - 2, rowHeight - 2);
						} else {
							MediaPlayerHelper.drawClampedBlueBar(g, rowX + 1, rowY, visibleLength - 2, rowHeight - 2);
						}

						g.setColor(0xffffff);
					} else {
						g.setColor(0x000000);
					}

					int labelX = rowX + textIndent;
					// Centres the baseline. Example: rowHeight 20, font height 14 and fontAscent
					// 11 give rowY + 11 + 3.
					int textY = rowY + fontAscent + (rowHeight - font.getHeight()) / 2;

					Object o = items.elementAt(i);
					if (i == 0) {
						// Row 0's label is built from the unread count each time it is drawn; the
						// placeholder string in items is not used.
						String notificationsLabel = "";
						if (MainController.getUnreadCount() > 0) {
							notificationsLabel = notificationsLabel + " (" + MainController.getUnreadCount() + ")";
						}

						g.drawImage(messagesIcon, rowX + 2, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
						g.setFont(font);
						g.drawString("Messages" + notificationsLabel, labelX, textY, Graphics.BASELINE | Graphics.LEFT);
						
						if (MainController.getUnreadCount() > 0 && newMessagesIcon != null) {
							g.drawImage(newMessagesIcon, rowX + 2, rowY + (rowHeight - messagesIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						}
					} else if (i == 1) { // Gallery
						g.drawImage(galleryIcon, rowX + 2, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
						g.setFont(font);
						g.drawString("Galerie en ligne", labelX, textY, Graphics.BASELINE | Graphics.LEFT);
					} else if (o instanceof Widget) {
						Widget item = (Widget)o;
						
						Image icon = null;
						// Group?
						if (item instanceof ContactGroup) {
							if (item.visible) {
								icon = groupExpandedIcon;
							} else {
								icon = groupCollapsedIcon;
							}
						} else if (o instanceof RecentContactList) {
							if (item.visible) {
								icon = chatroomsExpandedIcon;
							} else {
								icon = chatroomsCollapsedIcon;
							}
						} else if (o instanceof ContactList) {
							icon = phonebookIcon;
						}

						if (icon != null) {
							g.drawImage(icon, rowX + 2, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
						}

						g.setFont(font);
						g.drawString(item.getModel().label, labelX, textY, Graphics.BASELINE | Graphics.LEFT);
					} else if (o instanceof RosterContact) {
						RosterContact contact = (RosterContact)o;

						// The status overlay, when present, is drawn instead of the unknown icon.
						if (contact != null) {
							Image largeIcon = getPresenceIcon(contact);
							Image statusIcon = getStatusIcon(contact);
							Image unknownStatusIcon = getUnknownIcon(contact);

							int mainIconX = rowX + 2 + statusOffset;

							if (largeIcon != null) { // OnlineStatus
								g.drawImage(largeIcon, mainIconX, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
							}
							if (statusIcon != null) {
								g.drawImage(statusIcon, mainIconX + iconOffsetX, rowY + rowHeight / 2 - 1 + iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
							} else if (unknownStatusIcon != null) {
								g.drawImage(unknownStatusIcon, mainIconX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
							}

							// Resource icon positions come from layoutContactLabels, so they only
							// change when the contact is relabelled.
							ContactEntry e = contact.getPicture();
							boolean hasPhone = (e.level & 1) == 1;
							boolean hasMobile = (e.level & 2) == 2;
							boolean hasPc = (e.level & 4) == 4;

							// Connected via PC?
							if (hasPhone && pcResourceIcon != null) {
								g.drawImage(pcResourceIcon, e.rank, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);

								Image status = getProtocolIcon(contact, 1);
								if (status != null) {
									g.drawImage(status, e.rank + iconOffsetX, rowY + rowHeight / 2 - 1 + iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
								}
							}
							// Connected via mobile?
							if (hasMobile && mobileResourceIcon != null) {
								g.drawImage(mobileResourceIcon, e.offset, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);

								Image status = getProtocolIcon(contact, 2);
								if (status != null) {
									g.drawImage(status, e.offset + iconOffsetX, rowY + rowHeight / 2 - 1 + iconOffsetY, Graphics.VCENTER | Graphics.LEFT);
								}
							}
							// Connected via web?
							if (hasPc && mobileResourceIcon != null) {
								g.drawImage(webResourceIcon, e.length, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
							}

							g.setFont(font);
							g.drawString(e.text, textX, textY, Graphics.BASELINE | Graphics.LEFT);
						}
					} else if (o instanceof ChatRoom) {
						ChatRoom room = (ChatRoom)o;

						if (room != null) {
							Image largeIcon = null;
							if (room.online) {
								largeIcon = chatroomIcon;
							} else {
								largeIcon = dimmedChatroomIcon;
							}

							int mainIconX = rowX + 2 + statusOffset;
							if (largeIcon != null) {
								g.drawImage(largeIcon, mainIconX, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);

								// Subscribed rooms get the lock icon drawn over the room icon at
								// the same position.
								if (room.subscribed) {
									if (lockIcon == null) {
										lockIcon = owner.getMediaHelper().loadImage("lock");
									}

									g.drawImage(lockIcon, mainIconX, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
								}
							}

							Profile profile = room.getExtraInfo();
							g.setFont(font);
							g.drawString(profile.name, textX, textY, Graphics.BASELINE | Graphics.LEFT);
						}
					} else if (o instanceof Contact) {
						Contact bookmark = (Contact)o;
						if (bookmark != null) {
							int mainIconX = rowX + 2 + statusOffset;
							if (phonebookIcon != null) {
								g.drawImage(phonebookIcon, mainIconX, rowY + rowHeight / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
							}

							ChatSession model = bookmark.getAdapter();
							g.setFont(font);
							g.drawString(model.text, textX, textY, Graphics.BASELINE | Graphics.LEFT);
						}
					}
				}

				rowY = rowY + rowHeight;
			}
		}
	}

	public boolean isFocusable() {
		return false;
	}

	public int getPreferredHeight() {
		// Reports the window height, not the content height; the list scrolls within it.
		return viewHeight;
	}

	public synchronized void setSelectedIndex(int value) {
		// An out-of-range value is ignored. The method does not scroll, so the new row may be off
		// screen.
		if (items == null || value < 0 || value >= items.size()) {
			return;
		}

		selectedIndex = value;
		selectedItem = items.elementAt(selectedIndex);
	}

	/**
	 * The listener is registered before sending, so the reply reaches onStanza(). chatRoomList must be
	 * set.
	 */
	private void requestRoomInfo() {
		ChatRoom[] arr = chatRoomList.toArray();
		owner.getNetworkManager().setMessageListener(this);
		owner.getNetworkManager().sendRoomInfoRequest(arr);
	}

	public void onStanza(XmlNode stanza, int channel) {
		if (stanza instanceof IqStanza) {
			IqStanza info = (IqStanza)stanza;
			// Channel 4 is treated as an error reply: the parsed error text is shown, or a generic
			// message when none is found.
			if (channel == 4) {
				Object user = null;

				String errorText = StanzaFactory.parseErrorText(info);
				if (errorText != null) {
					owner.showMessageDialog(errorText, true, false);
				} else {
					owner.showMessageDialog("Une erreur inconnue s\u2019est produite.", true, false);
				}
			} else if (StanzaFactory.isRoomInfoResult(info)) {
				if (!settings.hideChatRooms && chatRoomList != null) {
					// Fields 1 to 4 are parallel arrays with one entry per room. They are applied
					// only when all four are present, non-empty and of equal length.
					String[] jids = StanzaFactory.parseRoomInfoField(info, 1);
					String[] langcs = StanzaFactory.parseRoomInfoField(info, 2);
					String[] avatarIds = StanzaFactory.parseRoomInfoField(info, 3);
					String[] subscribed = StanzaFactory.parseRoomInfoField(info, 4);

					if (jids != null && langcs != null && avatarIds != null && subscribed != null &&
						jids.length > 0 && jids.length == langcs.length && jids.length == avatarIds.length && jids.length == subscribed.length) {
						for (int i = 0; i < jids.length; i++) {
							// Rooms are matched by name. Names that match no room are skipped.
							ChatRoom room = chatRoomList.findByName(jids[i]);
							if (room != null) {
								// The subscribed flag compares its value with "true", ignoring
								// case.
								room.subscribed = subscribed[i].toLowerCase().equals("true");
								updateChatroomLabel(room, langcs[i], avatarIds[i]);
							}
						}

						requestRepaint();
					}
				}
			}
		}
	}

	public synchronized Object getSelectedItem() {
		return selectedItem;
	}

	public void setViewHeight(int value) {
		viewHeight = value;
	}

	public synchronized Object getItem(int value) {
		// Returns null past the end instead of throwing.
		if (items == null || value >= items.size()) {
			return null;
		}

		return items.elementAt(value);
	}

	public synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Finds the next expanded ContactGroup header after from, wrapping to the top. With recurse,
	 * the child rows of the section at from are skipped first. Example: from 2 is a group with 3
	 * visible contacts, so endIndex is 5 and the search starts at 6.
	 */
	public synchronized ContactGroup findNextGroup(int from, boolean recurse) {
		ContactGroup group = null;
		synchronized (items) {
			int childCount = 0;
			// Row 0 holds the Messages placeholder and has no children, so childCount stays 0 for
			// it.
			if (from != 0) {
				Object o = getItem(from);
				if (o != null && o instanceof Widget) {
					if (o instanceof ContactGroup) {
						ContactGroup model = (ContactGroup)o;
						Vector group2 = model.getVisibleContacts();
						if (group2 != null) {
							childCount = group2.size();
						}
					} else if (o instanceof RecentContactList) {
						RecentContactList model = (RecentContactList)o;
						Vector group2 = model.getItems();
						if (group2 != null) {
							childCount = group2.size();
						}
					} else if (o instanceof ContactList) {
						ContactList model = (ContactList)o;
						Vector group2 = model.getItems();
						if (group2 != null) {
							childCount = group2.size();
						}
					}
				}
			}

			// When recursing, skip the rows of the section at 'from'
			int endIndex = from;
			if (recurse) {
				endIndex = from + childCount;
			}
			if (endIndex + 1 < items.size()) {
				group = findGroupFrom(from, endIndex + 1);
			} else {
				group = findGroupFrom(from, 0);
			}
		}

		return group;
	}

	/**
	 * Steps forward from toIndex, wrapping to 0, and stops on reaching fromIndex, which is never
	 * examined. It returns the first expanded ContactGroup and stores that group's row in its
	 * index field, or null if there is none.
	 */
	private ContactGroup findGroupFrom(int fromIndex, int toIndex) {
		ContactGroup model = null;

		int validSteps = 0;
		while (toIndex != fromIndex) {
			boolean pass = true;

			if (pass) {
				Object o = getItem(toIndex);
				if (o != null && o instanceof ContactGroup) {
					ContactGroup group = (ContactGroup)o;

					if (group.visible) {
						model = group;
						model.index = toIndex;
						break;
					} else {
						pass = true;
					}
				}
			}

			if (pass) {
				if (toIndex + 1 < items.size()) {
					toIndex = toIndex + 1;
				} else {
					toIndex = 0;
				}
			}
		}

		return model;
	}
}

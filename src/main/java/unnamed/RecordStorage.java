/*
 * Persists the client's data in MIDP record stores: the account, settings and a byte counter as
 * single records, and messages, templates, roster, phone list, visited chat rooms and custom items
 * as one record per entry. Every public method except deleteRecordStore is static synchronized, so
 * calls are serialized on the class lock, and each opens its store, encodes or decodes fields with
 * Data streams and closes the store in a finally block. Readers must consume fields in exactly the
 * order their writers emit them. Failures mostly come back as null, false or -1, and a full store
 * during most writes shows a dialog through showStorageError.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStorage {

	/**
	 * Stores the account as one record of three modified-UTF strings (name, password, nickname)
	 * followed by the askPassword boolean, the same order loadAccount reads back. On
	 * RecordStoreFullException it shows the storage dialog and returns false.
	 */
	public static synchronized boolean saveAccount(DataItem account) {
		RecordStore store = null;
		try {
			// Emptying the store first leaves the new record as its only one, which matters
			// because loadAccount decodes just the first record the enumeration yields.
			deleteRecordStore("Quabedor_Account");
			store = RecordStore.openRecordStore("Quabedor_Account", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				out.writeUTF(account.name);
				out.writeUTF(account.password);
				out.writeUTF(account.nickname);
				out.writeBoolean(account.askPassword);
				out.flush();
				byte[] data = bytes.toByteArray();
				store.addRecord(data, 0, data.length);
				out.close();
				bytes.close();
			} catch (IOException ioexception) {
				/* empty */
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Account");
		} catch (Exception exception) {
			/* empty */
		} finally {
			try {
				// store stays null if deleteRecordStore or openRecordStore threw, so it is
				// closed only when it was opened.
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return false;
	}

	/**
	 * Returns null when the account store does not exist or decoding fails. If the store exists
	 * but holds no record, it returns a DataItem built from three empty strings and false rather
	 * than null.
	 */
	public static synchronized DataItem loadAccount() {
		DataItem returnItem = null;
		RecordStore recordStore = null;
		String name = "";
		String password = "";
		String nickname = "";
		boolean askPassword = false;
		try {
			recordStore = RecordStore.openRecordStore("Quabedor_Account", false);
			// A null filter and comparator enumerate every record in the store's own order, and
			// only the first one is decoded, which matches the single record saveAccount writes.
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			try {
				if (recordEnum.hasNextElement()) {
					byte[] recordData = recordEnum.nextRecord();
					ByteArrayInputStream recordInputStream = new ByteArrayInputStream(recordData);
					DataInputStream recordDataStream = new DataInputStream(recordInputStream);
					try {
						name = recordDataStream.readUTF();
						password = recordDataStream.readUTF();
						nickname = recordDataStream.readUTF();
						askPassword = recordDataStream.readBoolean();
					} finally {
						recordDataStream.close();
						recordInputStream.close();
					}
				}
			} finally {
				// destroy releases the enumeration's resources even when decoding threw, before
				// the outer finally closes the store.
				recordEnum.destroy();
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			return null;
		} catch (Exception exception) {
			return null;
		} finally {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		// Reached only when the try finished normally, so the fields hold either the decoded
		// values or their empty defaults.
		returnItem = new DataItem(name, password, nickname, askPassword);
		return returnItem;
	}

	/**
	 * Builds the list for one message store chosen through openStore, with entries ordered by
	 * descending type and, unless includeHidden is set, without entries whose trailing flag is
	 * true. Returns null when the store is missing, holds no records, or any read fails, so
	 * callers must treat null as "nothing to show".
	 */
	public static synchronized Vector loadMessages(int storeType, boolean includeHidden) {
		Vector messages = new Vector();
		boolean inserted = true;
		try {
			ByteArrayInputStream byteArrayInputStream = null;
			DataInputStream dataInputStream = null;
			// With create set to false a store that was never written throws
			// RecordStoreNotFoundException, which the outer catch turns into null.
			RecordStore recordstore = openStore(storeType, false);
			// An existing but empty store also yields null, not an empty Vector, and is closed
			// here because the finally that closes it lies further in.
			if (recordstore.getNumRecords() <= 0) {
				recordstore.closeRecordStore();
				return null;
			}
			try {
				RecordEnumeration recordEnum = recordstore.enumerateRecords(null, null, false);
				try {
					// One buffer and one stream pair are reused for all records. getRecord copies
					// each record into the buffer from offset 0, and the stream is rewound before
					// decoding, so no per-record allocation is needed while records fit.
					byte[] recordData = new byte[50];
					byteArrayInputStream = new ByteArrayInputStream(recordData);
					dataInputStream = new DataInputStream(byteArrayInputStream);
					int numBytesRemaining;
					try {
						while (recordEnum.hasNextElement()) {
							int id = recordEnum.nextRecordId();
							numBytesRemaining = recordstore.getRecordSize(id);
							// The buffer only grows: a 120-byte record met with the 50-byte buffer
							// replaces it with 130 bytes, and a later 80-byte record is read into
							// that same 130-byte array. The streams must be rebuilt because they
							// wrap the old array.
							if (numBytesRemaining > recordData.length) {
								recordData = new byte[numBytesRemaining + 10];
								byteArrayInputStream = new ByteArrayInputStream(recordData);
								dataInputStream = new DataInputStream(byteArrayInputStream);
							}
							recordstore.getRecord(id, recordData, 0);
							// ByteArrayInputStream's mark starts at position 0, so reset rewinds
							// to the start of the freshly copied record; without it decoding would
							// continue where the previous record stopped.
							dataInputStream.reset();
							String sender = "";
							String receiver = "";
							String date = "";
							String senderName = "";
							String fileName = "";
							long fileSize = 0L;
							boolean read = true;
							// These defaults stand for the stores that carry no extra field:
							// missed-call count 1, buzz count -1, empty file name and size 0.
							int missedCallCount = 1;
							int buzzCount = -1;
							boolean hidden = false;
							try {
								sender = dataInputStream.readUTF();
								receiver = dataInputStream.readUTF();
								date = dataInputStream.readUTF();
								senderName = dataInputStream.readUTF();
								read = dataInputStream.readBoolean();
								// In every store a text string sits between the read flag and the
								// extra fields. It is skipped here and read on demand by getMessageText.
								if (storeType == 4) {
									dataInputStream.readUTF();
									missedCallCount = dataInputStream.readInt();
								} else if (storeType == 3) {
									dataInputStream.readUTF();
									buzzCount = dataInputStream.readInt();
								} else if (storeType == 6 || storeType == 7) {
									dataInputStream.readUTF();
									fileName = dataInputStream.readUTF();
									fileSize = dataInputStream.readLong();
								} else {
									dataInputStream.readUTF();
								}
								// The trailing boolean is the flag that includeHidden filters on.
								hidden = dataInputStream.readBoolean();
							} finally {
								// whatever could be read is kept, newest record ids first
								Message message = new Message(id, sender, receiver, date, senderName, read, missedCallCount);
								// priority carries the buzz-log int only for store 3; for stores 6
								// and 7 extra and timestamp carry the file name and size.
								if (storeType == 3) message.priority = buzzCount;
								else if (storeType == 6 || storeType == 7) {
									message.extra = fileName;
									message.timestamp = fileSize;
								}
								message.viewType = storeType;
								// message.read receives the trailing flag read just above, not the
								// fifth field, and the filter on the next line tests this value.
								message.read = hidden;
								// The dangling else belongs to the inner if, so the filter covers
								// both branches. A kept message goes in front of the first entry
								// whose type is smaller, keeping the Vector sorted by descending
								// type.
								if (!message.read || includeHidden) if (messages.size() == 0) messages.addElement(message);
								else {
									inserted = false;
									int count = messages.size();
									// Trace with types arriving 3, 7, 5: 3 is added to the empty
									// list; 7 > 3 inserts at 0 giving [7, 3]; 5 is not above 7 but
									// is above 3, so it goes to index 1 giving [7, 5, 3].
									for (int index = 0; index < count; index++) if (message.type > ((Message) messages.elementAt(index)
											).type) {
										messages.insertElementAt(message, index);
										inserted = true;
										break;
									}
									// A message whose type is not larger than any present one is
									// appended at the end.
									if (!inserted) messages.addElement(message);
								}
							}
						}
					} finally {
						// The stream variables may have been replaced while the buffer grew, so
						// the wrappers in use last are the ones closed here.
						if (dataInputStream != null) dataInputStream.close();
						if (byteArrayInputStream != null) byteArrayInputStream.close();
					}
				} finally {
					recordEnum.destroy();
				}
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return messages;
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			return null;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Appends one message to store i after trimming the store, writing from, body, an id or
	 * timestamp, subject, incoming, the date argument, the type-specific fields and read, the
	 * order loadMessages, updateMessageRecord and getMessageText decode.
	 */
	public static synchronized boolean saveMessage(int i, Message message, String date) {
		RecordStore recordstore = null;
		try {
			// Only entries whose trailing flag is false are listed, so entries with the flag set
			// count neither toward nor against the limit and are never trimmed here.
			Vector v = loadMessages(i, false);
			if (v != null) {
				int count = v.size();
				// With 27 listed entries, excess is 3 and three records are deleted before the new
				// one is added, leaving 25 listed entries.
				if (count > 24) {
					// drop the oldest records so that the store keeps its limit
					int excess = count - 24;
					recordstore = openStore(i, false);
					try {
						for (int index = 0; index < excess; index++) {
							// loadMessages sorts by descending type, so walking from the end of
							// the Vector picks the smallest type values first; each one's type is
							// passed to deleteRecord as its record id.
							Message oldest = (Message) v.elementAt(v.size() - 1 - index);
							recordstore.deleteRecord(oldest.type);
						}
					} finally {
						try {
							if (recordstore != null) recordstore.closeRecordStore();
						} catch (RecordStoreException recordstoreexception) {
							/* empty */
						}
					}
				}
			}
			// Reopened with create set to true so the very first message of a category creates its
			// store.
			recordstore = openStore(i, true);
			try {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(
						bytearrayoutputstream);
				try {
					dataoutputstream.writeUTF(message.from);
					dataoutputstream.writeUTF(message.body);
					// A null or empty id is replaced by the current time formatted by
					// TextUtils.formatIcsDateTime, so the third field is never empty through this
					// path.
					if (message.id == null || message.id.length() <= 0) dataoutputstream.writeUTF(
							TextUtils.formatIcsDateTime(
									System.currentTimeMillis()));
					else dataoutputstream.writeUTF(message.id);
					dataoutputstream.writeUTF(message.subject);
					dataoutputstream.writeBoolean(message.incoming);
					// The date argument fills the sixth field, the one loadMessages skips and
					// getMessageText returns.
					dataoutputstream.writeUTF(date);
					// A new record in store 4 always starts its count at 1, whatever the message
					// carries; updateMessageRecord adjusts it later.
					if (i == 4) dataoutputstream.writeInt(1);
					else if (i == 3) dataoutputstream.writeInt(message.priority);
					else if (i == 6 || i == 7) {
						dataoutputstream.writeUTF(message.extra);
						dataoutputstream.writeLong(message.timestamp);
					}
					dataoutputstream.writeBoolean(message.read);
					dataoutputstream.flush();
					byte[] data = bytearrayoutputstream.toByteArray();
					recordstore.addRecord(data, 0, data.length);
				} finally {
					dataoutputstream.close();
					bytearrayoutputstream.close();
				}
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Message");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Opens the store, rewrites one record through updateMessageRecord and closes the store in
	 * every case. Returns false when the store or record is missing or decoding fails, and shows
	 * the storage dialog when the rewritten record does not fit.
	 */
	public static synchronized boolean updateMessage(int storeType, int recordId, boolean archiveMessage,
			int countChange, boolean hidden) {
		RecordStore store = null;
		try {
			store = openStore(storeType, false);
			try {
				updateMessageRecord(storeType, recordId, archiveMessage, countChange, hidden, store);
			} finally {
				try {
					if (store != null) store.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Message");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Decodes a stored message, changes a few fields and writes it back under the same record id.
	 * The fifth field is replaced by archiveMessage and the trailing flag by hidden; every other
	 * field is carried over unless the count or date rules below change it.
	 */
	private static void updateMessageRecord(int storeType, int recordId, boolean archiveMessage, int countChange,
			boolean hidden, RecordStore store) throws RecordStoreException, IOException {
		String sender = "";
		String receiver = "";
		String date = "";
		String senderName = "";
		String messageText = "";
		int missedCallCount = 1;
		int buzzCount = -1;
		String fileName = "";
		long fileSize = 0L;
		// A missing record id makes getRecord throw a RecordStoreException, which leaves this
		// method before anything is written.
		byte[] data = store.getRecord(recordId);
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try {
			sender = datainputstream.readUTF();
			receiver = datainputstream.readUTF();
			date = datainputstream.readUTF();
			senderName = datainputstream.readUTF();
			// The stored fifth boolean is read only to advance the stream; archiveMessage takes
			// its place when the record is rewritten.
			datainputstream.readBoolean();
			messageText = datainputstream.readUTF();
			if (storeType == 4) missedCallCount = datainputstream.readInt();
			else if (storeType == 3) buzzCount = datainputstream.readInt();
			else if (storeType == 6 || storeType == 7) {
				fileName = datainputstream.readUTF();
				fileSize = datainputstream.readLong();
			}
			datainputstream.readBoolean();
		} catch (Exception exception) {
			/* empty */
		} finally {
			datainputstream.close();
			bytearrayinputstream.close();
		}
		// Archiving forces the count to 0, but only store 4 writes that count, so other stores are
		// unaffected by this line.
		if (archiveMessage) missedCallCount = 0;
		else if (storeType == 4) {
			// For store 4 a stored count of 3 becomes 2 with countChange -1, or 4 with countChange
			// 1, which also stamps the date with the current time. Any other countChange leaves
			// count and date as stored.
			if (countChange == -1) missedCallCount--;
			else if (countChange == 1) {
				missedCallCount++;
				date = TextUtils
						.formatIcsDateTime(System.currentTimeMillis());
			}
		}
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			dataoutputstream.writeUTF(sender);
			dataoutputstream.writeUTF(receiver);
			dataoutputstream.writeUTF(date);
			dataoutputstream.writeUTF(senderName);
			dataoutputstream.writeBoolean(archiveMessage);
			dataoutputstream.writeUTF(messageText);
			if (storeType == 4) dataoutputstream.writeInt(missedCallCount);
			else if (storeType == 3) dataoutputstream.writeInt(buzzCount);
			else if (storeType == 6 || storeType == 7) {
				dataoutputstream.writeUTF(fileName);
				dataoutputstream.writeLong(fileSize);
			}
			dataoutputstream.writeBoolean(hidden);
			dataoutputstream.flush();
			data = bytearrayoutputstream.toByteArray();
			// setRecord replaces the bytes in place, so the record id, which loadMessages exposes
			// and callers pass back in, stays valid.
			store.setRecord(recordId, data, 0, data.length);
		} finally {
			dataoutputstream.close();
			bytearrayoutputstream.close();
		}
	}

	/**
	 * Passes countChange 0 so the count and date are kept, and hidden false, so the trailing flag
	 * is cleared while the fifth field is set to archiveMessage.
	 */
	public static synchronized boolean setMessageFlag(int groupId, int recordId,
			boolean archiveMessage) {
		return updateMessage(groupId, recordId, archiveMessage, 0, false);
	}

	/**
	 * Decodes only as far as the sixth field: four strings and a boolean are skipped, then the
	 * text string is returned. Returns null when the store or record is missing or the record is
	 * too short.
	 */
	public static synchronized String getMessageText(int groupId, int recordId) {
		RecordStore recordstore = null;
		String text = "";
		try {
			recordstore = openStore(groupId, false);
			try {
				byte[] data = recordstore.getRecord(recordId);
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
						data);
				DataInputStream datainputstream = new DataInputStream(
						bytearrayinputstream);
				try {
					datainputstream.readUTF();
					datainputstream.readUTF();
					datainputstream.readUTF();
					datainputstream.readUTF();
					datainputstream.readBoolean();
					text = datainputstream.readUTF();
				} finally {
					datainputstream.close();
					bytearrayinputstream.close();
				}
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return text;
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			return null;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Removes one record from the store for groupId; a missing store, a missing record or any
	 * other error is ignored without feedback.
	 */
	public static synchronized void deleteMessage(int groupId, int recordId) {
		RecordStore recordstore = null;
		try {
			recordstore = openStore(groupId, false);
			try {
				recordstore.deleteRecord(recordId);
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (Exception exception) {
					/* empty */
				}
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			/* empty */
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Maps a category number to its store name: 1 Inbox, 2 Sent, 3 BuzzLog, 4 MissedCall, 6
	 * IncomingFile, 7 Voiceclips, and any other number, 5 included, the SubscriptionRequest store.
	 * Throws RecordStoreNotFoundException when createIfNotOpen is false and the store does not
	 * exist yet.
	 */
	private static RecordStore openStore(int groupId, boolean createIfNotOpen) throws RecordStoreException {
		RecordStore store;
		if (groupId == 1) {
			store = RecordStore
					.openRecordStore(
							"Quabedor_Inbox",
							createIfNotOpen);
		} else {
			if (groupId == 2) {
				store = RecordStore
						.openRecordStore(
								"Quabedor_Sent",
								createIfNotOpen);
			} else {
				if (groupId == 3) {
					store = RecordStore
							.openRecordStore(
									"Quabedor_BuzzLog",
									createIfNotOpen);
				} else {
					if (groupId == 4) {
						store = RecordStore
								.openRecordStore(
										"Quabedor_MissedCall",
										createIfNotOpen);
					} else {
						if (groupId == 6) {
							store = RecordStore
									.openRecordStore(
											"Quabedor_IncomingFile",
											createIfNotOpen);
						} else {
							if (groupId == 7) {
								store = RecordStore
										.openRecordStore(
												"Quabedor_Voiceclips",
												createIfNotOpen);
							} else {
								store = RecordStore
										.openRecordStore(
												"Quabedor_SubscriptionRequest",
												createIfNotOpen);
							}
						}
					}
				}
			}

		}
		return store;
	}

	/**
	 * Uses its own mapping: 1, 2, 4, 5, 6 and 7 clear the stores listed, and any other number, 3
	 * included, clears the BuzzLog store.
	 */
	public static synchronized void clearStore(int groupId) {
		if (groupId == 1) deleteRecordStore("Quabedor_Inbox");
		else if (groupId == 2) deleteRecordStore("Quabedor_Sent");
		else if (groupId == 4) deleteRecordStore("Quabedor_MissedCall");
		else if (groupId == 5) deleteRecordStore("Quabedor_SubscriptionRequest");
		else if (groupId == 6) deleteRecordStore("Quabedor_IncomingFile");
		else if (groupId == 7) deleteRecordStore("Quabedor_Voiceclips");
		else deleteRecordStore("Quabedor_BuzzLog");
	}

	/**
	 * Loads the entries of store i without those whose trailing flag is set and returns 0 for a
	 * missing or empty store.
	 */
	public static synchronized int countUnread(int i) {
		Vector v = loadMessages(i, false);
		if (v == null || v.size() == 0) return 0;
		int unreadCount = 0;
		int numMsgs = v.size();
		for (int index = 0; index < numMsgs; index++) {
			Message message = (Message) v.elementAt(index);
			// The else binds to the inner if: every entry whose incoming is false adds 1, except
			// in store 4, where it adds that entry's status value instead.
			if (!message.incoming) if (i != 4) unreadCount++;
			else unreadCount += message.status;
		}
		return unreadCount;
	}

	/**
	 * Writes all 31 settings fields into one record; loadSettings reads them in the same order
	 * with the same types, so a field added, removed or moved must change both methods together.
	 */
	public static synchronized boolean saveSettings(AppSettings settings) {
		RecordStore rs = null;
		try {
			// Clearing first keeps exactly one settings record, the one loadSettings reads.
			deleteRecordStore("Quabedor_Settings");
			rs = RecordStore.openRecordStore("Quabedor_Settings", true);
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(outStream);
				try {
					dataStream.writeBoolean(settings.hideOfflineContacts);
					dataStream.writeBoolean(settings.sortByCommunity);
					dataStream.writeInt(settings.callSoundVolume);
					dataStream.writeInt(settings.callVibration);
					dataStream.writeInt(settings.chatSoundVolume);
					dataStream.writeInt(settings.chatVibration);
					dataStream.writeInt(settings.messageSoundVolume);
					dataStream.writeInt(settings.messageVibration);
					dataStream.writeUTF(settings.serverHost);
					dataStream.writeUTF(settings.serverPath);
					dataStream.writeBoolean(settings.autoCollapseGroups);
					dataStream.writeBoolean(settings.locationChoice);
					dataStream.writeUTF(settings.proxyHost);
					dataStream.writeBoolean(settings.proxyEnabled);
					dataStream.writeBoolean(settings.storeContactsOnPhone);
					dataStream.writeUTF(settings.rosterHash);
					dataStream.writeInt(settings.startupMode);
					dataStream.writeInt(settings.fontSize);
					dataStream.writeInt(settings.menuFontSize);
					dataStream.writeBoolean(settings.connectionTested);
					dataStream.writeBoolean(settings.firstRunDone);
					dataStream.writeBoolean(settings.keepScreenOn);
					dataStream.writeUTF(settings.versionName);
					dataStream.writeBoolean(settings.showTimestamps);
					dataStream.writeBoolean(settings.hideChatRooms);
					dataStream.writeBoolean(settings.hideDirectories);
					dataStream.writeUTF(settings.cameraEncoding);
					dataStream.writeBoolean(settings.cameraNoticeShown);
					dataStream.writeBoolean(settings.audioTestDone);
					dataStream.writeBoolean(settings.audioRecordingWorks);
					dataStream.writeBoolean(settings.hideCallNotice);
					dataStream.flush();
					byte[] data = outStream.toByteArray();
					rs.addRecord(data, 0, data.length);
				} finally {
					dataStream.close();
					outStream.close();
				}
			} finally {
				try {
					if (rs != null) rs.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Settings");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Returns null only when the settings store does not exist. An empty store gives a fresh
	 * AppSettings with its defaults, and if decoding stops early, as with a record shorter than
	 * the 31 fields, the fields already read are kept and the rest keep their defaults.
	 */
	public static synchronized AppSettings loadSettings() {
		RecordStore rs = null;
		AppSettings settings = new AppSettings();
		try {
			rs = RecordStore.openRecordStore("Quabedor_Settings", false);
			RecordEnumeration recordEnum = rs.enumerateRecords(null, null, false);
			try {
				if (recordEnum.hasNextElement()) {
					byte[] data = recordEnum.nextRecord();
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
							data);
					DataInputStream datainputstream = new DataInputStream(
							bytearrayinputstream);
					try {
						settings.hideOfflineContacts = datainputstream.readBoolean();
						settings.sortByCommunity = datainputstream.readBoolean();
						settings.callSoundVolume = datainputstream.readInt();
						settings.callVibration = datainputstream.readInt();
						settings.chatSoundVolume = datainputstream.readInt();
						settings.chatVibration = datainputstream.readInt();
						settings.messageSoundVolume = datainputstream.readInt();
						settings.messageVibration = datainputstream.readInt();
						settings.serverHost = datainputstream.readUTF();
						settings.serverPath = datainputstream.readUTF();
						settings.autoCollapseGroups = datainputstream.readBoolean();
						settings.locationChoice = datainputstream.readBoolean();
						settings.proxyHost = datainputstream.readUTF();
						settings.proxyEnabled = datainputstream.readBoolean();
						settings.storeContactsOnPhone = datainputstream.readBoolean();
						settings.rosterHash = datainputstream.readUTF();
						settings.startupMode = datainputstream.readInt();
						settings.fontSize = datainputstream.readInt();
						settings.menuFontSize = datainputstream.readInt();
						settings.connectionTested = datainputstream.readBoolean();
						settings.firstRunDone = datainputstream.readBoolean();
						settings.keepScreenOn = datainputstream.readBoolean();
						settings.versionName = datainputstream.readUTF();
						settings.showTimestamps = datainputstream.readBoolean();
						settings.hideChatRooms = datainputstream.readBoolean();
						settings.hideDirectories = datainputstream.readBoolean();
						settings.cameraEncoding = datainputstream.readUTF();
						settings.cameraNoticeShown = datainputstream.readBoolean();
						settings.audioTestDone = datainputstream.readBoolean();
						settings.audioRecordingWorks = datainputstream.readBoolean();
						settings.hideCallNotice = datainputstream.readBoolean();
					} finally {
						datainputstream.close();
						bytearrayinputstream.close();
					}
				}
			} finally {
				recordEnum.destroy();
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			return null;
		} catch (Exception exception) {
			/* empty */
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return settings;
	}

	/**
	 * Writes the counter as one 16-byte record: a long startTime, then int total and int count,
	 * the layout loadByteCount reads.
	 */
	public static synchronized boolean saveByteCount(TimedCounter counter) {
		RecordStore rs = null;
		try {
			deleteRecordStore("Quabedor_ByteCount");
			rs = RecordStore.openRecordStore("Quabedor_ByteCount", true);
			try {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(
						bytearrayoutputstream);
				try {
					dataoutputstream.writeLong(counter.startTime);
					dataoutputstream.writeInt(counter.total);
					dataoutputstream.writeInt(counter.count);
					byte[] data = bytearrayoutputstream.toByteArray();
					rs.addRecord(data, 0, data.length);
				} finally {
					dataoutputstream.close();
					bytearrayoutputstream.close();
				}
			} finally {
				try {
					if (rs != null) rs.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Settings");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Returns null when the store does not exist, a zeroed new TimedCounter when it is empty, and
	 * otherwise a counter filled from the first record, keeping any fields read before a failure.
	 */
	public static synchronized TimedCounter loadByteCount() {
		TimedCounter counter = null;
		RecordStore recordstore = null;
		counter = new TimedCounter();
		try {
			recordstore = RecordStore.openRecordStore(
					"Quabedor_ByteCount", false);
			RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null,
					false);
			try {
				if (recordenumeration.hasNextElement()) {
					byte[] data = recordenumeration.nextRecord();
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
							data);
					DataInputStream datainputstream = new DataInputStream(
							bytearrayinputstream);
					try {
						counter.startTime = datainputstream.readLong();
						counter.total = datainputstream.readInt();
						counter.count = datainputstream.readInt();
					} finally {
						datainputstream.close();
						bytearrayinputstream.close();
					}
				}
			} finally {
				recordenumeration.destroy();
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			counter = null;
		} catch (Exception exception) {
			/* empty */
		} finally {
			try {
				if (recordstore != null) recordstore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return counter;
	}

	/**
	 * Walks the enumeration forwards (MicroEmulator's enumeration starts with no previous element,
	 * and lists the newest record first). Each NamedValue keeps its record id so saveTemplate can overwrite it.
	 */
	public static synchronized Vector loadTemplates() {
		Vector templates = null;
		try {
			ByteArrayInputStream bytearrayinputstream = null;
			DataInputStream datainputstream = null;
			RecordStore recordstore = RecordStore.openRecordStore("Quabedor_Templates",
					false);
			try {
				RecordEnumeration recordenumeration = recordstore.enumerateRecords(null,
						null, false);
				try {
					byte[] data = new byte[50];
					bytearrayinputstream = new ByteArrayInputStream(data);
					datainputstream = new DataInputStream(bytearrayinputstream);
					int numBytesRemaining;
					// Presized to the number of records, so an existing but empty store returns an
					// empty Vector, while a missing store returns null.
					templates = new Vector(recordstore.getNumRecords());
					try {
						while (recordenumeration.hasNextElement()) {
							int id = recordenumeration.nextRecordId();
							numBytesRemaining = recordstore.getRecordSize(id);
							if (numBytesRemaining > data.length) {
								data = new byte[numBytesRemaining + 10];
								bytearrayinputstream = new ByteArrayInputStream(data);
								datainputstream = new DataInputStream(bytearrayinputstream);
							}
							recordstore.getRecord(id, data, 0);
							datainputstream.reset();
							// Each template record holds two strings, name then value, as
							// saveTemplate writes them.
							String name = datainputstream.readUTF();
							String value = datainputstream.readUTF();
							// The record id is kept with each entry so that saveTemplate and
							// deleteTemplate can address this exact record.
							templates.addElement(new NamedValue(name, value, id));
						}
					} finally {
						if (datainputstream != null) datainputstream.close();
						if (bytearrayinputstream != null) bytearrayinputstream.close();
					}
				} finally {
					recordenumeration.destroy();
				}
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return templates;
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			return null;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Creates the template store if needed and writes name and value. A code of -1 appends a new
	 * record; any other code is treated as an existing record id and overwritten.
	 */
	public static synchronized boolean saveTemplate(NamedValue template) {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("Quabedor_Templates", true);
			try {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(
						bytearrayoutputstream);
				try {
					dataoutputstream.writeUTF(template.name);
					dataoutputstream.writeUTF(template.value);
					dataoutputstream.flush();
					byte[] data = bytearrayoutputstream.toByteArray();
					// The id returned by addRecord is not kept here, so a template saved with code
					// -1 gets its record id only when loadTemplates is called again.
					if (template.code == -1) recordstore.addRecord(data, 0, data.length);
					else recordstore.setRecord(template.code, data, 0, data.length);
				} finally {
					dataoutputstream.close();
					bytearrayoutputstream.close();
				}
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Template");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Deletes the record whose id is template.code; a missing store or id is ignored.
	 */
	public static synchronized void deleteTemplate(NamedValue template) {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("Quabedor_Templates", false);
			try {
				recordstore.deleteRecord(template.code);
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (Exception exception) {
					/* empty */
				}
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			/* empty */
		} catch (Exception exception) {
			/* empty */
		}
	}

	public static synchronized void clearTemplates() {
		deleteRecordStore("Quabedor_Templates");
		// An empty store stays, so the next login does not take it for a first one and add the defaults again.
		try {
			// deleteRecordStore may remove the store or may only empty it, so reopening with
			// create set to true makes sure an empty store exists either way.
			RecordStore.openRecordStore("Quabedor_Templates", true).closeRecordStore();
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Stores four French default texts with empty names, one saveTemplate call each, so the store
	 * is opened and closed four times and the records get consecutive adds.
	 */
	public static synchronized void addDefaultTemplates() {
		saveTemplate(new NamedValue("", "Bonjour, comment ça va ?"));
		saveTemplate(new NamedValue("",
				"Bonjour ! Je discute grâce à Quabedor sur mon portable ! "));
		saveTemplate(new NamedValue("",
				"Je suis dans ma voiture. Je te contacterai plus tard !"));
		saveTemplate(new NamedValue("",
				"Envoie-moi un e-mail. Merci !"));
	}

	/**
	 * Replaces the roster: the store is emptied, then each contact becomes one record of jid,
	 * status, subscription string, ask string, a group count and that many group names. A null
	 * array leaves the store emptied and still returns true.
	 */
	public static synchronized boolean saveRoster(RosterContact[] contacts) {
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		RecordStore recordstore = null;
		boolean createRs = true;
		try {
			deleteRecordStore("Quabedor_Roster");
			if (contacts != null) {
				recordstore = RecordStore.openRecordStore("Quabedor_Roster", createRs);
				try {
					bytearrayoutputstream = new ByteArrayOutputStream();
					dataoutputstream = new DataOutputStream(bytearrayoutputstream);
					for (int i = 0; i < contacts.length; i++) {
						RosterContact contact = contacts[i];
						// One stream pair serves every contact; resetting the byte buffer before
						// each contact makes each record hold only that contact's bytes.
						bytearrayoutputstream.reset();
						dataoutputstream.writeUTF(contact.jid);
						dataoutputstream.writeUTF(contact.getStatus());
						dataoutputstream.writeUTF(RosterContact.subscriptionToString(contact.subscription,
								false));
						dataoutputstream.writeUTF(RosterContact.askToString(contact.ask,
								false));
						// A null or empty group array is written as count 0, so both come back
						// from loadRoster as null.
						if (contact.groups != null && contact.groups.length != 0) {
							dataoutputstream.writeInt(contact.groups.length);
							for (int j = 0; j < contact.groups
									.length; j++)
								dataoutputstream.writeUTF(contact.groups[j]);
						} else dataoutputstream.writeInt(0);
						dataoutputstream.flush();
						byte[] data = bytearrayoutputstream.toByteArray();
						recordstore.addRecord(data, 0, data.length);
					}
				} finally {
					if (dataoutputstream != null) dataoutputstream.close();
					if (bytearrayoutputstream != null) bytearrayoutputstream.close();
					try {
						if (recordstore != null) recordstore.closeRecordStore();
					} catch (RecordStoreException recordstoreexception) {
						/* empty */
					}
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Contact list");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Rebuilds the roster array in enumeration order with one contact per record. Returns null
	 * when the store is missing or any record fails to decode, and an empty array for an empty
	 * store.
	 */
	public static synchronized RosterContact[] loadRoster() {
		RosterContact[] contacts = null;
		byte[] buffer = null;
		RecordStore recordstore = null;
		try {
			ByteArrayInputStream bytearrayinputstream = null;
			DataInputStream datainputstream = null;
			recordstore = RecordStore.openRecordStore("Quabedor_Roster", false);
			System.currentTimeMillis();
			RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null,
					false);
			try {
				// The array is sized from the enumeration's record count, and the loop fills one
				// slot per record.
				contacts = new RosterContact[recordenumeration.numRecords()];
				int contactIdx = 0;
				buffer = new byte[50];
				bytearrayinputstream = new ByteArrayInputStream(buffer);
				datainputstream = new DataInputStream(bytearrayinputstream);
				int numBytesRemaining;
				String sNw;
				String rName;
				String subscription;
				String ask;
				while (recordenumeration.hasNextElement()) {
					int id = recordenumeration.nextRecordId();
					numBytesRemaining = recordstore.getRecordSize(id);
					if (numBytesRemaining > buffer.length) {
						buffer = new byte[numBytesRemaining + 10];
						bytearrayinputstream = new ByteArrayInputStream(buffer);
						datainputstream = new DataInputStream(bytearrayinputstream);
					}
					recordstore.getRecord(id, buffer, 0);
					datainputstream.reset();
					sNw = datainputstream.readUTF();
					rName = datainputstream.readUTF();
					subscription = datainputstream.readUTF();
					ask = datainputstream.readUTF();
					// A count of 0 leaves groups null rather than an empty array.
					int numGroups = datainputstream.readInt();
					String[] groups = null;
					if (numGroups > 0) {
						groups = new String[numGroups];
						for (int j = 0; j < numGroups; j++)
							groups[j] = datainputstream.readUTF();
					}
					// The fields are passed in stored order, with 0 as the fifth argument.
					contacts[contactIdx] = new RosterContact(sNw, rName, subscription, ask, 0,
							groups);
					contactIdx++;
				}
			} finally {
				if (datainputstream != null) datainputstream.close();
				if (bytearrayinputstream != null) bytearrayinputstream.close();
				recordenumeration.destroy();
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			contacts = null;
		} catch (Exception exception) {
			contacts = null;
		} finally {
			try {
				if (recordstore != null) recordstore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return contacts;
	}

	/**
	 * Appends one phone-list record of first name, last name, a number count and one "number|flag"
	 * string per number. A null contact writes nothing and returns true; null names are stored as
	 * empty strings.
	 */
	public static synchronized boolean savePhoneEntry(Contact contact) {
		RecordStore recordstore = null;
		try {
			if (contact != null) {
				recordstore = RecordStore.openRecordStore("Quabedor_PhoneList", true);
				try {
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					DataOutputStream dataoutputstream = new DataOutputStream(
							bytearrayoutputstream);
					try {
						String firstName = contact.getFirstName();
						String lastName = contact.getLastName();
						if (firstName == null) firstName = "";
						if (lastName == null) lastName = "";
						dataoutputstream.writeUTF(firstName);
						dataoutputstream.writeUTF(lastName);
						String[] phones = contact.getPhones();
						int[] flags = contact.getFlags();
						// phones and flags are paired by index, so flags needs at least as many
						// entries as phones.
						dataoutputstream.writeInt(phones.length);
						// each entry is stored as "number|flag"
						for (int i = 0; i < phones.length; i++)
							dataoutputstream.writeUTF(phones[i] + "|"
									+ flags[i]);
						dataoutputstream.flush();
						byte[] data = bytearrayoutputstream.toByteArray();
						// The new record id is stored in contact.rank, the value deletePhoneEntry
						// takes.
						contact.rank = recordstore.addRecord(data, 0, data.length);
					} finally {
						dataoutputstream.close();
						bytearrayoutputstream.close();
					}
				} finally {
					try {
						if (recordstore != null) recordstore.closeRecordStore();
					} catch (RecordStoreException recordstoreexception) {
						/* empty */
					}
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Quabedor Phone list");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Rebuilds the phone list in enumeration order, one Contact per record with rank set to its
	 * record id. Returns null when the store is missing or any record fails to decode.
	 */
	public static synchronized Contact[] loadPhoneList() {
		Contact[] phones = null;
		byte[] buffer = null;
		RecordStore recordstore = null;
		try {
			ByteArrayInputStream bytearrayinputstream = null;
			DataInputStream datainputstream = null;
			recordstore = RecordStore.openRecordStore("Quabedor_PhoneList", false);
			RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null,
					false);
			try {
				phones = new Contact[recordenumeration.numRecords()];
				int phoneIdx = 0;
				buffer = new byte[50];
				bytearrayinputstream = new ByteArrayInputStream(buffer);
				datainputstream = new DataInputStream(bytearrayinputstream);
				int numBytesRemaining;
				String firstName;
				String lastName;
				while (recordenumeration.hasNextElement()) {
					int id = recordenumeration.nextRecordId();
					numBytesRemaining = recordstore.getRecordSize(id);
					if (numBytesRemaining > buffer.length) {
						buffer = new byte[numBytesRemaining + 10];
						bytearrayinputstream = new ByteArrayInputStream(buffer);
						datainputstream = new DataInputStream(bytearrayinputstream);
					}
					recordstore.getRecord(id, buffer, 0);
					datainputstream.reset();
					firstName = datainputstream.readUTF();
					lastName = datainputstream.readUTF();
					int phoneCount = datainputstream.readInt();
					String[] phoneNumbers = null;
					int[] flags = null;
					if (phoneCount > 0) {
						phoneNumbers = new String[phoneCount];
						flags = new int[phoneCount];
						for (int j = 0; j < phoneCount; j++) {
							String entry = datainputstream.readUTF();
							// The entry is split at its first bar: "12345|2" gives the number
							// "12345" and the flag 2.
							int index = entry.indexOf("|");
							phoneNumbers[j] = entry.substring(0, index);
							// A flag part that is not an integer throws NumberFormatException,
							// which makes the whole load return null.
							flags[j] = Integer.valueOf(
									entry.substring(index + 1)).intValue();
						}
					}
					Contact contact = new Contact(firstName, lastName,
							phoneNumbers, flags);
					// Setting rank to the record id lets a later deletePhoneEntry(contact.rank)
					// remove this exact record.
					contact.rank = id;
					phones[phoneIdx] = contact;
					phoneIdx++;
				}
			} finally {
				if (datainputstream != null) datainputstream.close();
				if (bytearrayinputstream != null) bytearrayinputstream.close();
				recordenumeration.destroy();
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			phones = null;
		} catch (Exception exception) {
			phones = null;
		} finally {
			try {
				if (recordstore != null) recordstore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return phones;
	}

	/**
	 * Removes one phone-list record by id; a missing store or id is ignored.
	 */
	public static synchronized void deletePhoneEntry(int recordId) {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("Quabedor_PhoneList", false);
			try {
				recordstore.deleteRecord(recordId);
			} finally {
				try {
					if (recordstore != null) recordstore.closeRecordStore();
				} catch (Exception exception) {
					/* empty */
				}
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			/* empty */
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Builds an English "insufficient storage memory" message naming the kind of data and shows it
	 * through the MainController instance.
	 */
	private static void showStorageError(String type) {
		String message = "The data could not be saved to the " + type
				+ " storage due to insufficient storage memory.";
		MainController.getInstance().showMessageDialog(message, true, false);
	}

	/**
	 * Empties a store by name. It first asks the platform to delete the store; if that throws, or
	 * the store can still be opened afterwards, it opens the store and deletes its records one by
	 * one. A store that cannot be found is left as it is.
	 */
	public static void deleteRecordStore(String recordStoreName) {
		RecordStore recordStore = null;
		boolean classicEmulator = true;
		try {
			RecordStore.deleteRecordStore(recordStoreName);
			// Reached only when the platform delete returned without an exception.
			classicEmulator = false;
		} catch (RecordStoreException recordstoreexception) {
			/* empty */
		}
		if (!classicEmulator) {
			// the store may still exist after a reported deletion
			try {
				// A store that still opens after a reported deletion sends the method into the
				// record-by-record path below.
				recordStore = RecordStore.openRecordStore(recordStoreName, false);
				recordStore.closeRecordStore();
				classicEmulator = true;
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		// In this path the store itself remains and only its records go, so later opens with
		// create set to false still succeed.
		if (classicEmulator) {
			try {
				recordStore = RecordStore.openRecordStore(recordStoreName, false);
				RecordEnumeration recordenumeration = recordStore.enumerateRecords(
						null, null, false);
				try {
					while (recordenumeration.hasNextElement())
						recordStore.deleteRecord(recordenumeration.nextRecordId());
				} finally {
					recordenumeration.destroy();
				}
			} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
				/* empty */
			} catch (Exception exception) {
				/* empty */
			} finally {
				try {
					if (recordStore != null) recordStore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
					/* empty */
				}
			}
		}
	}

	/**
	 * Replaces the visited rooms: the store is emptied and each room becomes one record holding
	 * only its name. A null array leaves the store emptied and returns true.
	 */
	public static synchronized boolean saveChatRooms(ChatRoom[] chatRooms) {
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		RecordStore recordStore = null;
		try {
			deleteRecordStore("Quabedor_VisitedChatRooms");
			if (chatRooms != null) {
				recordStore = RecordStore.openRecordStore("Quabedor_VisitedChatRooms",
						true);
				try {
					bytearrayoutputstream = new ByteArrayOutputStream();
					dataoutputstream = new DataOutputStream(bytearrayoutputstream);
					for (int i = 0; i < chatRooms.length; i++) {
						ChatRoom room = chatRooms[i];
						bytearrayoutputstream.reset();
						dataoutputstream.writeUTF(room.name);
						dataoutputstream.flush();
						byte[] data = bytearrayoutputstream.toByteArray();
						recordStore.addRecord(data, 0, data.length);
					}
				} finally {
					if (dataoutputstream != null) dataoutputstream.close();
					if (bytearrayoutputstream != null) bytearrayoutputstream.close();
					try {
						if (recordStore != null) recordStore.closeRecordStore();
					} catch (RecordStoreException recordstoreexception) {
						/* empty */
					}
				}
			}
			return true;
		} catch (RecordStoreFullException recordstorefullexception) {
			showStorageError("Visited chat rooms");
		} catch (Exception exception) {
			/* empty */
		}
		return false;
	}

	/**
	 * Rebuilds one ChatRoom per record from the stored name. Returns null when the store is
	 * missing or a record fails to decode, and an empty array for an empty store.
	 */
	public static synchronized ChatRoom[] loadChatRooms() {
		ChatRoom[] chatRooms = null;
		byte[] buffer = null;
		RecordStore recordStore = null;
		try {
			ByteArrayInputStream bytearrayinputstream = null;
			DataInputStream datainputstream = null;
			recordStore = RecordStore.openRecordStore("Quabedor_VisitedChatRooms",
					false);
			RecordEnumeration recordenumeration = recordStore.enumerateRecords(null, null,
					false);
			try {
				chatRooms = new ChatRoom[recordenumeration.numRecords()];
				int idx = 0;
				buffer = new byte[50];
				bytearrayinputstream = new ByteArrayInputStream(buffer);
				datainputstream = new DataInputStream(bytearrayinputstream);
				int byteCount;
				String jid;
				while (recordenumeration.hasNextElement()) {
					int recordIdx = recordenumeration.nextRecordId();
					byteCount = recordStore.getRecordSize(recordIdx);
					if (byteCount > buffer.length) {
						buffer = new byte[byteCount + 10];
						bytearrayinputstream = new ByteArrayInputStream(buffer);
						datainputstream = new DataInputStream(bytearrayinputstream);
					}
					recordStore.getRecord(recordIdx, buffer, 0);
					datainputstream.reset();
					jid = datainputstream.readUTF();
					chatRooms[idx] = new ChatRoom(jid);
					idx++;
				}
			} finally {
				if (datainputstream != null) datainputstream.close();
				if (bytearrayinputstream != null) bytearrayinputstream.close();
				recordenumeration.destroy();
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			chatRooms = null;
		} catch (Exception exception) {
			chatRooms = null;
		} finally {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return chatRooms;
	}

	public static synchronized void clearChatRooms() {
		deleteRecordStore("Quabedor_VisitedChatRooms");
	}

	/**
	 * Appends one record per non-null item of the Vector without clearing the store first, writing
	 * kind, order, title, text or "" when null, and the payload as an int length followed by its
	 * bytes. Returns the largest kind written, or -1 when items is null or nothing was written.
	 */
	public static synchronized int saveCustomContent(Vector items) {
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		RecordStore recordStore = null;
		// Kinds 4, 9 and 2 give 9. If a write fails partway, the largest kind written before the
		// failure is returned, with no storage dialog.
		int lastId = -1;
		try {
			if (items != null) {
				recordStore = RecordStore.openRecordStore("Quabedor_CustomContent", true);
				try {
					for (int i = 0; i < items.size(); i++) {
						try {
							Item item = (Item) items.elementAt(i);
							if (item != null) {
								int itemId = item.kind;
								bytearrayoutputstream = new ByteArrayOutputStream();
								dataoutputstream = new DataOutputStream(
										bytearrayoutputstream);
								dataoutputstream.writeInt(itemId);
								dataoutputstream.writeInt(item.order);
								dataoutputstream.writeUTF(item.title);
								if (item.text != null)
									dataoutputstream.writeUTF(item.text);
								else dataoutputstream.writeUTF("");
								// A null payload is written as length 0, so loadCustomContent
								// gives it back as null.
								if (item.payload != null) {
									dataoutputstream.writeInt(item.payload.length);
									dataoutputstream.write(item.payload);
								} else dataoutputstream.writeInt(0);
								byte[] data = bytearrayoutputstream.toByteArray();
								recordStore.addRecord(data, 0, data.length);
								if (lastId < itemId) lastId = itemId;
							}
						} finally {
							bytearrayoutputstream = null;
							dataoutputstream = null;
						}
					}
				} finally {
					if (dataoutputstream != null) {
						dataoutputstream.close();
					}

					if (bytearrayoutputstream != null) {
						bytearrayoutputstream.close();
					}

					try {
						if (recordStore != null) {
							recordStore.closeRecordStore();
						}
					} catch (RecordStoreException recordstoreexception) {
						/* empty */
					}
				}
			}
			return lastId;
		} catch (RecordStoreFullException recordstorefullexception) {
			/* empty */
		} catch (Exception exception) {
			/* empty */
		}
		return lastId;
	}

	/**
	 * Decodes every custom-content record into an Item in enumeration order. Returns null when the
	 * store is missing or any record fails to decode, and an empty Vector for an empty store.
	 */
	public static synchronized Vector loadCustomContent() {
		Vector vector = null;
		byte[] buffer = null;
		RecordStore recordStore = null;
		vector = new Vector();
		try {
			DataInputStream datainputstream = null;
			ByteArrayInputStream bytearrayinputstream = null;
			recordStore = RecordStore.openRecordStore("Quabedor_CustomContent", false);
			RecordEnumeration recordenumeration = recordStore.enumerateRecords(null, null,
					false);
			try {
				int numBytesRemaining;
				buffer = new byte[50];
				bytearrayinputstream = new ByteArrayInputStream(buffer);
				datainputstream = new DataInputStream(bytearrayinputstream);
				long rId;
				int itemIdx;
				String itemTitle;
				String itemUrl;
				while (recordenumeration.hasNextElement()) {
					int recordIdx = recordenumeration.nextRecordId();
					numBytesRemaining = recordStore.getRecordSize(recordIdx);
					if (numBytesRemaining > buffer.length) {
						buffer = new byte[numBytesRemaining + 10];
						bytearrayinputstream = new ByteArrayInputStream(buffer);
						datainputstream = new DataInputStream(bytearrayinputstream);
					}
					recordStore.getRecord(recordIdx, buffer, 0);
					datainputstream.reset();
					rId = datainputstream.readInt();
					itemIdx = datainputstream.readInt();
					itemTitle = datainputstream.readUTF();
					itemUrl = datainputstream.readUTF();
					// The payload length prefix decides whether bytes follow; 0 leaves the payload
					// null.
					int iconLen = datainputstream.readInt();
					byte[] icon = null;
					if (iconLen > 0) {
						icon = new byte[iconLen];
						datainputstream.read(icon, 0, icon.length);
					}
					vector.addElement(new Item((int) rId, itemIdx, itemTitle, itemUrl,
							icon));
				}
			} finally {
				if (datainputstream != null) datainputstream.close();
				if (bytearrayinputstream != null) bytearrayinputstream.close();
				recordenumeration.destroy();
			}
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			vector = null;
		} catch (Exception exception) {
			vector = null;
		} finally {
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return vector;
	}

	/**
	 * Deletes custom-content records by their first int field, by their third field, or both, and
	 * returns true after a full pass even if nothing was deleted. With id -1 and a null p_urlicon
	 * it returns false without opening the store.
	 */
	public static synchronized boolean deleteCustomContent(int id, String p_urlicon) {
		RecordStore recordstore = null;
		boolean isProvided = id != -1;
		boolean iconProvided = p_urlicon != null;
		if (!isProvided && !iconProvided) return false;
		try {
			int recordSize;
			byte[] buffer = null;
			recordstore = RecordStore.openRecordStore("Quabedor_CustomContent", false);
			RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null,
					false);
			try {
				buffer = new byte[50];
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
						buffer);
				DataInputStream datainputstream = new DataInputStream(
						bytearrayinputstream);
				while (recordenumeration.hasNextElement()) {
					int recordIdx = recordenumeration.nextRecordId();
					recordSize = recordstore.getRecordSize(recordIdx);
					if (recordSize > buffer.length) {
						buffer = new byte[recordSize + 10];
						bytearrayinputstream = new ByteArrayInputStream(buffer);
						datainputstream = new DataInputStream(bytearrayinputstream);
					}
					recordstore.getRecord(recordIdx, buffer, 0);
					datainputstream.reset();
					try {
						int recordId = datainputstream.readInt();
						datainputstream.readInt();
						String storedIcon = null;
						// The third field, which saveCustomContent fills from item.title, is
						// decoded only when a string was given to compare against.
						if (iconProvided) storedIcon = datainputstream.readUTF();
						boolean delete = false;
						if (isProvided) {
							// With id 5, records whose first field is 3, 5 and 8 give a deletion
							// only for 3, since only values strictly below id qualify.
							if (recordId < id) delete = true;
						}
						if (iconProvided) {
							// When a string is given, this comparison replaces the result of the
							// id test, so with both criteria only a case-insensitive match of the
							// two strings deletes the record.
							p_urlicon = TextUtils.toLowerSafe(p_urlicon);
							String storedLower = TextUtils.toLowerSafe(storedIcon);
							delete = p_urlicon
									.toLowerCase().equals(storedLower.toLowerCase());
						}
						// The record id from the enumeration is deleted, not the int stored in the
						// record.
						if (delete) recordstore.deleteRecord(recordIdx);
					} finally {
						if (datainputstream != null) datainputstream.close();
						if (bytearrayinputstream != null) bytearrayinputstream.close();
					}
				}
			} finally {
				recordenumeration.destroy();
			}
			return true;
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			/* empty */
		} catch (Exception exception) {
			/* empty */
		} finally {
			try {
				if (recordstore != null) recordstore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				/* empty */
			}
		}
		return false;
	}
}

/*
 * Opens the chat client's connection on a new thread, as a direct socket or through an HTTP
 * binding transport, depending on the client's connection mode. start2 launches the thread only
 * when ChatClient is not busy. restart marks the task cancelled, so it launches anyway and reopens
 * the stream on the existing socket connection instead of replacing it. run sets the shared busy
 * flag, and here it is cleared only when a general exception is reported to the status listener.
 */
package unnamed;

class ConnectTask implements Runnable {

	private final ChatClient service;
	private boolean cancelled;
	private ParserListener callback;

	ConnectTask(ChatClient service) {
		this.service = service;
		cancelled = false;
	}

	public void start2(ParserListener callback) {
		// Anything running?
		if (!ChatClient.isBusy() || cancelled) {
			this.callback = callback;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public void restart(ParserListener callback) {
		cancelled = true;
		start2(callback);
	}

	public void run() {
		ChatClient.setBusy(true);
		try {
			ChatClient.setConnectedOf(service, false);
			// The previous connection is shut down and dropped only on a fresh start; a restart
			// keeps it for openStream below.
			if ((ChatClient.getHttpConnectionOf(service) != null) && !cancelled) {
				ChatClient.getHttpConnectionOf(service).shutdown();
				ChatClient.setHttpConnectionOf(service, (XmppConnection)null);
			}
			String host = null;
			host = service.getRandomizedHost();
			if (host == null) host = (ChatClient.getHttpHostOf(service));
			// Mode 1 uses a direct socket, otherwise HTTP binding is used
			if (ChatClient.getConnectionModeOf(service) == 1) {
				if (cancelled) {
					ChatClient.getHttpConnectionOf(service).openStream();
				} else {
					// The reader thread may hand on the server's features, and the login they start,
					// before the connection is stored; ChatClient reads it under this lock to send.
					synchronized (service) {
						// 5222 is the standard XMPP client port.
						ChatClient.setHttpConnectionOf(service, new XmppConnection(new SocketConnection(host, 5222), callback));
					}
				}
			} 
			else if (ChatClient.getIdCounter() == 0) {
				ChatClient.nextId();
				ChatClient.setAltConnectionOf(service, new HttpBindTransport(ChatClient.getHttpHostOf(service), 
						ChatClient.getHttpBindUrlOf(service), callback));
			}
		}
		catch (SecurityException e) {
			ChatClient.getAppContext().showProgressDialog(
					33, 
					null, 
					"Erreur", 
					"Chatora requiert votre autorisation pour se connecter à Internet.", 
					ChatClient.getAppContext(), 
					null);
		}
		catch (OutOfMemoryError e) {
			MainController.showOutOfMemory();
		}
		catch (Exception e) {
			if (ChatClient.getStatusListenerOf(service) != null) ChatClient.getStatusListenerOf(service).onConnectionFailed();
			ChatClient.setBusy(false);
		}
	}
}

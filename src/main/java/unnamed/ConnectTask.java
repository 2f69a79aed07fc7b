package unnamed;

class ConnectTask implements Runnable {

	private final MessengerClient service;
	private boolean cancelled;
	private ParserListener callback;

	private ConnectTask(MessengerClient service) {
		this.service = service;
		cancelled = false;
	}

	/**
	 * Starts a thread only if nothing is busy or this task was cancelled. Otherwise the callback
	 * is not stored and the call does nothing.
	 */
	public void start2(ParserListener callback) {
		// Anything running?
		if (!MessengerClient.isBusy() || cancelled) {
			this.callback = callback;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Setting cancelled bypasses the busy check, and in mode 1 run then reopens the stream on the
	 * existing connection.
	 */
	public void restart(ParserListener callback) {
		cancelled = true;
		start2(callback);
	}

	public void run() {
		// Busy stays set after a normal run. Only the generic exception path clears it here.
		MessengerClient.setBusy(true);
		try {
			MessengerClient.setConnectedOf(service, false);
			if ((MessengerClient.getHttpConnectionOf(service) != null) && !cancelled) {
				MessengerClient.getHttpConnectionOf(service).shutdown();
				MessengerClient.setHttpConnectionOf(service, (XmppConnection)null);
			}
			String host = null;
			host = service.getRandomizedHost();
			if (host == null) host = (MessengerClient.getHttpHostOf(service));
			// Mode 1 uses a direct socket, otherwise HTTP binding is used
			if (MessengerClient.getConnectionModeOf(service) == 1) {
				if (cancelled) {
					MessengerClient.getHttpConnectionOf(service).openStream();
				} else {
					MessengerClient.setHttpConnectionOf(service, new XmppConnection(new SocketTransport(host, 5222), callback));
				}
			} 
			else if (MessengerClient.getIdCounter() == 0) {
				MessengerClient.nextId();
				MessengerClient.setAltConnectionOf(service, new HttpBindTransport(MessengerClient.getHttpHostOf(service), 
						MessengerClient.getHttpBindUrlOf(service), callback));
			}
		}
		catch (SecurityException e) {
			MessengerClient.getAppContext().showAlert(
					33, 
					null, 
					"Erreur", 
					"Chatora requiert votre autorisation pour se connecter à Internet.", 
					MessengerClient.getAppContext(), 
					null);
		}
		catch (OutOfMemoryError e) {
			MainController.handleOutOfMemory();
		}
		catch (Exception e) {
			if (MessengerClient.getStatusListenerOf(service) != null) MessengerClient.getStatusListenerOf(service).onRosterClosed();
			MessengerClient.setBusy(false);
		}
	}

	ConnectTask(MessengerClient client, AccessMarker marker) { this(client); }
}

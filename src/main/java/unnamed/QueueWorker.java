package unnamed;

/**
 * Starts its own thread in the constructor and runs for as long as the transport stays connected.
 */
class QueueWorker implements Runnable
{

	private final HttpBindTransport owner;
	private String current;
	private long lastSend;

	public QueueWorker(HttpBindTransport owner)
	{
		this.owner = owner;

		new Thread(this).start();
	}

	public void run()
	{
		try
		{
			long lastPoll = 0;

			lastSend = System.currentTimeMillis();

			while (HttpBindTransport.isConnected(owner))
			{
				// All sending happens while holding the outgoing queue's lock, so producers adding
				// to the queue block during each blocking post.
				synchronized (HttpBindTransport.getOutgoing(owner))
				{
					// send all buffered data
					if (HttpBindTransport.getOutgoing(owner).size() > 0)
					{
						while (HttpBindTransport.getOutgoing(owner).size() > 0)
						{
							current = (String) HttpBindTransport.getOutgoing(owner).elementAt(0);
							HttpBindTransport.getOutgoing(owner).removeElementAt(0);
							HttpBindTransport.postRequest(owner, current); // blocking call
							
							// After a terminate message the rest of the queue is dropped, and
							// listeners get onError with a null exception.
							if (HttpBindTransport.isTerminateMessage(owner, current))
							{
								owner.disconnect();
								HttpBindTransport.getListeners(owner).onError((Exception) null);
								break;
							}
						}
						
						if (!HttpBindTransport.isConnected(owner))
						{
							continue;
						}
						
						if (HttpBindTransport.getSessionId(owner) != null)
						{
							if (System.currentTimeMillis() - lastPoll > HttpBindTransport.getPollingInterval(owner))
							{
								HttpBindTransport.enqueueOf(owner, HttpBindTransport.getPollRequest(owner));
								lastPoll = System.currentTimeMillis();
							}
						}
					}
					
					// Idles at most 10 s after the last send; a notify on the queue wakes it
					// early. Once 10 s pass with nothing queued, a poll is queued if the polling
					// interval has also elapsed.
					long diff = System.currentTimeMillis() - lastSend;
					
					if (diff < 10000 && HttpBindTransport.getOutgoing(owner).size() == 0)
					{
						try
						{
							// wait until more data is available, at most until 10secs after the last send
							HttpBindTransport.getOutgoing(owner).wait(10000 - diff);
						}
						catch (InterruptedException ignore)
						{
						}
					}
					else
					{
						lastSend = System.currentTimeMillis();
						if (HttpBindTransport.getSessionId(owner) != null)
						{
							if (System.currentTimeMillis() - lastPoll > HttpBindTransport.getPollingInterval(owner))
							{
								HttpBindTransport.enqueueOf(owner, HttpBindTransport.getPollRequest(owner));
								lastPoll = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}
		catch (OutOfMemoryError err)
		{
			MainController.showOutOfMemory();
		}
	}
}

package unnamed;

public interface ResponseListener {
	/** Signals an error. */
	public void onError(Exception e);
	/** Signals data received. */
	public void onData(byte[] b);
	
	/**
	 * This signals received bytes together with totalSize.
	 */
	public void onDataProgress(byte[] b, long totalSize);
	
	/** Signals data transfer is completed. */
	public void onComplete();
	
	/** Signals an error with a retry option */
	public void onErrorRetry(Exception e, boolean msgReceived);
	
}

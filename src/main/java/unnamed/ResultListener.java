package unnamed;

/**
 * Receives the Model produced by an operation.
 */
public interface ResultListener{
	public void onResult(Model options);
}

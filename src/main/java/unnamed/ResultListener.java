package unnamed;

/**
 * Receives the NamedValue produced by an operation.
 */
public interface ResultListener{
	public void onResult(NamedValue options);
}

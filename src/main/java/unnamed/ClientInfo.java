/*
 * Mutable record of a client's name, version, active flag and priority.
 */
package unnamed;

public class ClientInfo
{
  public String clientName = "unknown";
  public String clientVersion;
  public boolean active = false;

  public int priority = 5;
}

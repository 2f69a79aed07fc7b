/*
 * Sends a phone number over HTTP to a password-by-SMS service, passing this requester, which
 * carries the listener for the result.
 */
package unnamed;

public class PasswordSmsRequester
{
  private MessageListener host;

  public PasswordSmsRequester(MessageListener paramMessageListener)
  {
    this.host = paramMessageListener;
  }

  public void requestPassword(String paramString) {
    // Plus signs are encoded first, because a raw plus in a query string reads as a space.
    paramString = TextUtils.encodePlusSign(paramString);

    String str = new StringBuffer().append("https://www.talkora.example/services/dbrequests/retrievePasswordSMS.php?phonenumber=").append(paramString).toString();

    new HttpRequestTask(this).fetch(str);
  }

  /**
   * Static accessor through which other code reaches the listener given at construction.
   */
  static MessageListener getHost(PasswordSmsRequester paramPasswordSmsRequester)
  {
    return paramPasswordSmsRequester.host;
  }
}

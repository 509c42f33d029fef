/*
 * Holds a host, a user and a count of fetched messages, set by the constructor and read back
 * through getters.
 */
package telraVex;

public class Report
  {
  String host, user;
  int messagesFetched;  
  public Report(String host, String user, int messagesFetched)
    {
    this.host=host;
    this.user=user;
    this.messagesFetched=messagesFetched;
    }
  public String getHost()
    {
    return host;
    }
  public String getUser()
    {
    return user;
    }
  public int getMessagesFetched()
    {
    return messagesFetched;
    }
  }

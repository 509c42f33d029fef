/*
 * Forwards mail between servers: it reads mfetcher.cnf, pulls every message from each configured
 * account over POP3, and relays each batch over SMTP to that account's recipients. Batches that
 * cannot be relayed are written to numbered files in an emergency directory. main runs one cycle,
 * mails an activity report built from the per-account Report entries and the static counters, then
 * resets the counters. In daemon mode it sleeps and starts main again on a new thread. Static
 * state is shared by all methods, so the log and props must be set up by main before fetch, resend
 * or sendReport run.
 */
import ch.velmeza.j.io.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import telraVex.Report;

/**
  * <P>implements a TelraVex that can be started in two modes : either in
  * daemon or in one shot mode. Via the configuration file mfetcher.cnf you
  * can configure the fetcher : the mail accounts to retrieve mail
  * from, their destination, the destination server, params and so on.</P>
  * <P>In daemon mode, the fetcher wakes up every n minute(s). If no more
  * mails were retrieved, it does not send a report.</P>
  * <P>The configuration file mfetcher.cnf uses these keys : </P>
  * <P><CODE> account.number <BR> <BR> # for each account n <BR>
  * account.n.server <BR> account.n.port=110 <BR>
  * account.n.username <BR> account.n.pass <BR>
  * account.n.destination (addresses separated by ';') <BR>
  * account.n.delete=yes <BR> <BR>
  * destination.host <BR> destination.port=25 <BR>
  * destination.reportto <BR> <BR> emergency.directory <BR>
  * daemon.sleeptime (minutes) <BR> <BR> timezone.adjustment=+0200</CODE></P>
  */
public class TelraVex {

  /**
   * Sent as the X-fetcher header on every relayed message and as X-Mailer in the report.
   */
  final static String version =
    "TelraVex 1.5.1 (29.07.1998) Sam Example / www.telravex.example";
  /**
   * Replaced on each loadProperties call; resend and sendReport read emergency.directory and
   * timezone.adjustment from it during the run.
   */
  static Properties props = new Properties();
  static Log log;
  /**
   * Raised at the start of resend, before delivery, so it also counts messages that end up on
   * disk; msgDistributed rises only after a whole batch is accepted.
   */
  static int msgCollected = 0;
  static int msgDistributed = 0;
  /**
   * Set to true when resend falls back to writing files; nothing shown resets it.
   */
  static boolean msgSavedToDisk = false;
  /**
   * One slot per account (account n at index n-1); sendReport skips slots that are still null.
   */
  static Report[] reports;
  /**
   * Minutes between daemon cycles: 2 when daemon.sleeptime is absent, 120 when it is present but
   * not an integer.
   */
  static int timeToSleep = 2;  
  
  /**
   * Falls back to standard output both when no log could be opened and when writing to it fails.
   */
  static void logWrite(String msg) {
    try {
      if (log != null)
        log.write(msg);
      else
        System.out.println("Couldn't write this to log :\n" + msg);
    }
    catch (IOException e) {
      System.out.println("Couldn't write this to log :\n" + msg);
    }
  }
  static void logDispose() {
    try { if (log != null) log.dispose(); } catch (IOException e) {}
  }
  
  /**
   * A missing or unreadable file raises IOException, and main then stops the run.
   */
  static void loadProperties(String fileName)
    throws IOException {
    props = new Properties();
    BufferedInputStream in = new BufferedInputStream(
      new FileInputStream(fileName));
    props.load(in);
    in.close();
  }
  
  /**
   * The flush is required because the PrintWriter does not autoflush; without it the command stays
   * buffered and the following readLine blocks.
   */
  static void sendCmd(PrintWriter serverWriter, String cmd) {
    serverWriter.println(cmd);
    serverWriter.flush();    
  }  

  /**
   * Returns only the first reply line, so it suits single-line SMTP replies.
   */
  static String sendCmd(
    PrintWriter serverWriter, BufferedReader serverReader, String cmd)
    throws Exception {
    serverWriter.println(cmd);
    serverWriter.flush();
    return serverReader.readLine();
  }

  static void displayException(Exception e) {
    logWrite(e.toString());
  }
  
  /**
   * StringTokenizer drops empty fields, so "a@x;;b@y" yields two addresses and an empty string
   * yields a zero-length array.
   */
  static String[] parseEMails(String list) {
    StringTokenizer st = new StringTokenizer(list, ";");
    String[] result = new String[st.countTokens()];
    for (int i = 0; i < result.length; i++)
      result[i] = st.nextToken();
    return result;
  }
  
  /**
   * Runs one POP3 session; any failure is logged and ends the session, and the messages read
   * before the failure are still returned.
   */
  static Vector fetch(String host, int port, String userName, String password,
    boolean delete) {
    
    Socket s = null;
    Vector messages = new Vector();
    
    try {

      s = new Socket(host, port);

      BufferedReader from_server;
      from_server = new BufferedReader(
        new InputStreamReader(
          s.getInputStream()));
          
      PrintWriter to_server;
      to_server = new PrintWriter(
        new OutputStreamWriter(
          s.getOutputStream()));
      
      // server greeting
      String response = from_server.readLine();
      
      // Each reply must start with "+OK"; otherwise the reply text becomes the logged exception
      // and no DELE is sent.
      sendCmd(to_server, "USER " + userName);
      response = from_server.readLine();
      if (!response.startsWith("+OK")) throw new Exception(response);
      
      sendCmd(to_server, "PASS " + password);
      response = from_server.readLine();
      if (!response.startsWith("+OK")) throw new Exception(response);
      
      sendCmd(to_server, "STAT");
      response = from_server.readLine();
      if (!response.startsWith("+OK")) throw new Exception(response);
      StringTokenizer st;
      // For a reply like "+OK 3 1200", the first token is skipped and 3 becomes the message count.
      st = new StringTokenizer(response);
      if (!st.hasMoreTokens()) throw new Exception("stat corrupted");
      st.nextToken();
      int msgNumber = Integer.parseInt(st.nextToken());
      
      for (int i = 1; i <= msgNumber; i++) {
        
        sendCmd(to_server, "RETR " + i);
        // The RETR status line is read and discarded; the lines after it, up to and including the
        // lone ".", make up the message.
        response = from_server.readLine();
        
        // read until the terminating "." line (kept in the message)
        String line = "";
        Vector message = new Vector();
        while (!line.equals(".")) {
          line = from_server.readLine();
          message.addElement(line);
        }
        messages.addElement(message);
      }
      
      // The deletion count comes from this second STAT, not from the number of messages retrieved.
      sendCmd(to_server, "STAT");
      response = from_server.readLine();
      if (!response.startsWith("+OK")) throw new Exception(response);
      
      st = new StringTokenizer(response);
      if (!st.hasMoreTokens()) throw new Exception("stat corrupted");
      st.nextToken();
      msgNumber = Integer.parseInt(st.nextToken());
                  
      // Under POP3, DELE only marks a message, and the server removes it when QUIT ends the
      // session.
      if (delete) {
        for (int i = 1; i <= msgNumber; i++) {
          sendCmd(to_server, "DELE " + i);
          String line = from_server.readLine();
          if (!line.startsWith("+OK")) throw new Exception(line);
        }
      }
      
      sendCmd(to_server, "QUIT");

      to_server.close();
      from_server.close();

    }
    
    catch (Exception e) {
      displayException(e);
    }
    
    // Reached on success and on failure, so the socket is closed either way.
    try {
      if (s != null)
        s.close();
    }
    catch (IOException e) {}
    
    return messages;
  }

  /**
   * Uses one SMTP session for the whole batch, with a separate MAIL/RCPT/DATA envelope per message
   * and the same recipients for each.
   */
  static void resend(String host, int port,
    String[] destAccounts, Vector messages) {
    
    msgCollected += messages.size();
    
    Socket s = null;
    
    try {

      s = new Socket(host, port);

      BufferedReader from_server;
      from_server = new BufferedReader(
        new InputStreamReader(
          s.getInputStream()));
          
      PrintWriter to_server;
      to_server = new PrintWriter(
        new OutputStreamWriter(
          s.getOutputStream()));
      
      // server greeting
      String response = from_server.readLine();
      
      // The destination host's own name is sent as the HELO domain.
      sendCmd(to_server, "HELO " + host);
      response = from_server.readLine();
      if (!response.startsWith("250"))
        throw new Exception(response);
      
      // If any reply fails partway through, the catch below writes every message of the batch to
      // disk, including messages already accepted.
      for (int k = 0; k < messages.size(); k++) {
        
        sendCmd(to_server, "MAIL From:<TelraVex>");
        response = from_server.readLine();
        if (!response.startsWith("250"))
          throw new Exception(response);

        for (int l = 0; l < destAccounts.length; l++) {
          sendCmd(to_server, "RCPT to:<" + destAccounts[l] + ">");
          response = from_server.readLine();
          if (!response.startsWith("250"))
            throw new Exception(response);
        }
        
        sendCmd(to_server, "DATA");
        response = from_server.readLine();
        if (!response.startsWith("354"))
          throw new Exception(response);
          
        // Added before the stored header lines, so it becomes the first header of the relayed
        // message.
        to_server.println("X-fetcher:" + version);
        
        // the stored message ends with the "." line, which closes DATA
        Vector message = (Vector) messages.elementAt(k);
        for (int i = 0; i < message.size(); i++) {
          String line = (String) message.elementAt(i);
          to_server.println(line);
        }
        to_server.flush();
        
        // This is the server's reply to the stored "." line that ended DATA.
        response = from_server.readLine();
        if (!response.startsWith("250")) throw new Exception(response);
        
      }
      
      sendCmd(to_server, "QUIT");
      
      to_server.close();
      from_server.close();
      
      msgDistributed += messages.size();

    }
    
    catch (Exception e) {
      String edir = props.getProperty("emergency.directory");
      msgSavedToDisk = true;
      logWrite("Unable to connect to destination server. " +
        "Writing messages in " + edir);
      // With no directory configured, the files are created relative to the working directory.
      if (edir == null)
        edir = "";
      else if (!edir.endsWith("\\"))
        edir = edir + File.separator;
      for (int i = 0; i < messages.size(); i++) {
        Vector message = (Vector) messages.elementAt(i);
        // Numbering starts at the message index and climbs past existing files; with msg0.txt and
        // msg1.txt present, message 0 goes to msg2.txt and message 1 to msg3.txt.
        int j = i;
        File f = new File(edir + "msg" + j + ".txt");
        while (f.exists()) {
          j += 1;
          f = new File(edir + "msg" + j + ".txt");
        }
        try {
          FileWriter fw = new FileWriter(f);
          for (int k = 0; k < message.size(); k++) {
            String line = (String) message.elementAt(k);
            // The trailing "." line is written too, and every line ends with "\n".
            fw.write(line + "\n");
          }
          fw.close();
        }
        catch (IOException e2) {
          logWrite("Error while writing to emergency dir " + edir);
        }
      }
    }
    
    try {
      if (s != null)
        s.close();
    }
    catch (IOException e) {}
  }
  
  /**
   * Sends one report message over its own SMTP session; failures are only logged.
   */
  static void sendReport(String destHost, int destPort, String recipient) {
    
    Socket s = null;
    
    try {
      
      s = new Socket(destHost, destPort);
      
      BufferedReader fromServer = new BufferedReader(
        new InputStreamReader(
          s.getInputStream()));
      
      PrintWriter toServer = new PrintWriter(
        new OutputStreamWriter(
          s.getOutputStream()));
      
      String response = fromServer.readLine();
      
      response = sendCmd(toServer, fromServer, "HELO " + destHost);
      if (!response.startsWith("250"))
        throw new Exception(response);
      
      response = sendCmd(toServer, fromServer, "MAIL From:<TelraVex>");
      if (!response.startsWith("250"))
        throw new Exception(response);
      
      response = sendCmd(toServer, fromServer, "RCPT To:<" + recipient + ">");
      if (!response.startsWith("250"))
        throw new Exception(response);
      
      response = sendCmd(toServer, fromServer, "DATA");
      if (!response.startsWith("354"))
        throw new Exception(response);
      
      sendCmd(toServer, "Subject:Activity report");
      sendCmd(toServer, "To:<" + recipient + ">");
      sendCmd(toServer, "X-Mailer:" + version);
      
      String timeZone = props.getProperty("timezone.adjustment");
      // The offset is appended verbatim after the formatted local time, and "+0200" is used when
      // no value is configured.
      if (timeZone == null) timeZone = "+0200";
      SimpleDateFormat sdf = new SimpleDateFormat(
        " dd MMM yy, HH:mm:ss",Locale.UK);
      sendCmd(toServer, "Date:" +
        sdf.format(new Date(System.currentTimeMillis()))
          + " " + timeZone);
      
      // The blank line ends the headers; everything after it is the body.
      sendCmd(toServer, "");
      
      for (int i = 0; i < reports.length; i++) {
        Report r = reports[i];
        if (r != null)
          sendCmd(toServer, "Fetched " + r.getMessagesFetched() +
            " on " + r.getHost() + " for " + r.getUser());
      }
      
      sendCmd(toServer, "");
            
      sendCmd(toServer, "Total msg collected :   " + msgCollected);
      sendCmd(toServer, "Total msg distributed : " + msgDistributed);
      
      sendCmd(toServer, "");
      
      sendCmd(toServer, "       your dear TelraVex.");
      
      // The lone "." closes DATA, and the 250 reply confirms that the report was accepted.
      response = sendCmd(toServer, fromServer, ".");
      if (!response.startsWith("250"))
        throw new Exception(response);
      
      sendCmd(toServer, "QUIT");
      fromServer.close();
      toServer.close();
      s.close();
      
    }
    catch (Exception e) {
      logWrite("Exception while sending report : " + e);
    }
    
    try { if (s != null) s.close(); } catch (IOException e) {}
  }
  
  public static void main(String args[]) {
    
    boolean daemon = false;
    // Only an exact "daemon" as the first argument selects daemon mode; any other argument runs
    // once.
    if (args.length > 0)
      if (args[0].equals("daemon"))
        daemon = true;
    
    try {
      log = new Log("mfetcher.log");
    }
    catch (IOException ie) {
      System.out.println(ie);
      log = null;
    }

    try {
      loadProperties("mfetcher.cnf");
    }
    catch (IOException e) {
      logWrite("Couldn't load configuration file \"mfetcher.cnf\"");
      logDispose();
      return;
    }
    
    // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, and it is
    // not caught here, so the run ends.
    int accountNb =
      Integer.parseInt(props.getProperty("account.number"));
    
    String destHost = props.getProperty("destination.host");
    int destPort =
      Integer.parseInt(props.getProperty("destination.port"));
    String reportTo = props.getProperty("destination.reportto");
      
    String sleep = props.getProperty("daemon.sleeptime");
    if (sleep != null) {
      try { timeToSleep = Integer.parseInt(sleep); }
      catch (NumberFormatException nfe) {
        timeToSleep = 120;
        logWrite("Error in \"mfetcher.cnf\", " + 
          "daemon.sleeptime must be an integer");
      }
    }
    
    // Accounts are numbered from 1 in the file but stored from index 0.
    reports = new Report[accountNb];
    
    for (int i = 1; i <= accountNb; i++) {
      
      String host = props.getProperty("account." + i + ".server");
      int port = Integer.parseInt(props.getProperty(
        "account." + i + ".port"));      
      String username = props.getProperty("account." + i + ".username");
      String pass = props.getProperty("account." + i + ".pass");
      String[] destAccounts = parseEMails(props.getProperty(
        "account." + i + ".destination"));
      // The key must be present; only the exact value "yes" enables deletion.
      boolean delete = props.getProperty("account." + i + ".delete").equals("yes");
      
      Vector messages = fetch(host, port, username, pass, delete);
      
      if (messages != null) {
        // A Report is recorded even for an empty batch, so every account appears in the report.
        reports[i - 1] = new Report(host, username, messages.size());
        resend(destHost, destPort, destAccounts, messages);
      }
      
    }
    
    // In daemon mode a report is sent only when something was collected; a one-shot run always
    // sends one if reportto is non-empty.
    if ((reportTo != null) &&
        !reportTo.equals("") &&      
          ((daemon && (msgCollected > 0)) || !daemon))
      sendReport(destHost, destPort, reportTo);
    
    logWrite("job done : " + msgCollected + " msg collected / " +
      msgDistributed + " msg distributed");

    // Resetting here makes the next daemon cycle count only its own messages.
    msgCollected = 0;
    msgDistributed = 0;

    logDispose();
    
    if (daemon) {
      // Converts minutes to milliseconds: the default of 2 gives 120000 ms.
      try { Thread.sleep(60000*timeToSleep); } catch (InterruptedException e) {}
      // The new run reopens the log, reloads the configuration and reallocates reports, while this
      // thread ends.
      new Thread() { public void run() { main(args); } }.start();
    }
    
  }
}

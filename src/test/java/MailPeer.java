/*
 * Runs a scripted mail server for the tests on a loopback port the system picks, serving one
 * connection at a time on its own daemon thread. A null password selects the SMTP dialogue;
 * otherwise it speaks POP3 and serves the given messages as its maildrop. Every line received is
 * appended to commands. Each SMTP message completed by DATA is appended to mails, which the tests
 * read once the client has finished.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
  * A scripted POP3 or SMTP peer for the tests, on a free loopback port : it
  * answers as a mail server does and records what it receives.
  */
class MailPeer extends Thread {

  /**
   * One SMTP transaction: the recipients taken from each RCPT line, and the body lines received
   * between DATA and the lone dot.
   */
  static class Mail {
    Vector<String> to = new Vector<String>();
    Vector<String> data = new Vector<String>();
  }

  final ServerSocket server;
  final String pass;                // null for SMTP
  /**
   * Each inner array holds one message's lines; RETR n serves entry n-1, so message numbers start
   * at 1.
   */
  final String[][] maildrop;
  /**
   * These are Vectors because the peer thread appends to them while test threads read them, and
   * Vector's methods are synchronized.
   */
  final Vector<String> commands = new Vector<String>();
  final Vector<Mail> mails = new Vector<Mail>();

  MailPeer(String pass, String[]... maildrop) throws IOException {
    this.pass = pass;
    this.maildrop = maildrop;
    // Port 0 asks the system for a free port, with a backlog of 5; port() reports the number
    // chosen.
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
    setDaemon(true);
    start();
  }

  int port() {
    return server.getLocalPort();
  }

  public void run() {
    while (true) {
      // try-with-resources closes each client socket when its dialogue returns, and the loop then
      // accepts the next one.
      try (Socket s = server.accept()) {
        BufferedReader in = new BufferedReader(
          new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        if (pass == null)
          smtp(in, out);
        else
          pop3(in, out);
      }
      catch (IOException e) {
        // An error in one session is dropped and the loop goes on; only a closed server socket
        // ends the thread.
        if (server.isClosed())
          return;
      }
    }
  }

  void pop3(BufferedReader in, PrintWriter out) throws IOException {
    out.println("+OK POP3 ready.");
    String line;
    while ((line = in.readLine()) != null) {
      commands.addElement(line);
      String[] cmd = line.split(" ");
      // Only PASS is checked; any unmatched command, USER included, gets a bare "+OK".
      if (cmd[0].equals("PASS") && !cmd[1].equals(pass))
        out.println("-ERR [AUTH] Authentication failed.");
      else if (cmd[0].equals("STAT"))
        out.println("+OK " + maildrop.length + " " + 100 * maildrop.length);
      else if (cmd[0].equals("RETR")) {
        out.println("+OK 100 octets");
        for (String l : maildrop[Integer.parseInt(cmd[1]) - 1])
          out.println(l);
        out.println(".");
      }
      else
        out.println("+OK");
      // QUIT is answered with "+OK" above before the session ends.
      if (cmd[0].equals("QUIT"))
        return;
    }
  }

  void smtp(BufferedReader in, PrintWriter out) throws IOException {
    out.println("220 localhost ESMTP");
    Mail mail = null;
    String line;
    while ((line = in.readLine()) != null) {
      commands.addElement(line);
      String verb = line.toUpperCase();
      if (verb.startsWith("MAIL"))
        mail = new Mail();
      else if (verb.startsWith("RCPT"))
        mail.to.addElement(
          line.substring(line.indexOf('<') + 1, line.indexOf('>')));
      else if (verb.equals("DATA")) {
        out.println("354 End data with <CR><LF>.<CR><LF>");
        while (!(line = in.readLine()).equals("."))
          mail.data.addElement(line);
        mails.addElement(mail);
      }
      else if (verb.equals("QUIT")) {
        out.println("221 Bye");
        return;
      }
      // MAIL, RCPT, the end of DATA and any other command all get "250 Ok".
      out.println("250 Ok");
    }
  }
}

/*
 * Drives TelraVex.main end to end: each test starts MailPeer instances as POP3 accounts and the
 * SMTP destination, writes mfetcher.cnf pointing at their ports, runs main and checks the outcome.
 * The checks cover what the SMTP peer received, which POP3 commands were sent, files written and
 * lines in mfetcher.log. Deleting the log before each test means the assertions see only that
 * test's run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
  * Runs TelraVex.main in surefire's working folder (target/run), with a
  * mfetcher.cnf written by each test, against MailPeer.
  */
public class TelraVexTest {

  /**
   * Messages as line arrays for the POP3 maildrops; the empty string is the blank line between
   * headers and body.
   */
  static final String[] FIRST = { "Subject: first", "From: a@x", "", "one" };
  static final String[] SECOND = { "Subject: second", "", "two" };
  static final String[] THIRD = { "Subject: third", "", "three" };

  @Before
  public void removeLog() {
    new File("mfetcher.log").delete();
  }

  /**
   * Overwrites mfetcher.cnf with the destination host, port and report recipient, then each extra
   * line as given; callers supply account.number and the account blocks.
   */
  static void configure(int smtpPort, String... lines) throws IOException {
    FileWriter fw = new FileWriter("mfetcher.cnf");
    fw.write("destination.host=127.0.0.1\ndestination.port=" + smtpPort +
      "\ndestination.reportto=boss@x\n");
    for (String line : lines)
      fw.write(line + "\n");
    fw.close();
  }

  static String account(int n, MailPeer pop, String user, String pass,
    String destination, String delete) {
    String a = "account." + n + ".";
    return a + "server=127.0.0.1\n" + a + "port=" + pop.port() + "\n" +
      a + "username=" + user + "\n" + a + "pass=" + pass + "\n" +
      a + "destination=" + destination + "\n" + a + "delete=" + delete;
  }

  static List<String> read(File f) throws IOException {
    return Files.readAllLines(f.toPath());
  }

  static List<String> log() throws IOException {
    return read(new File("mfetcher.log"));
  }

  /**
   * Passes if any log line contains the text as a substring; on failure the whole log is read
   * again for the message.
   */
  static void assertLogged(String text) throws IOException {
    for (String line : log())
      if (line.contains(text))
        return;
    throw new AssertionError(text + " not in mfetcher.log: " + log());
  }

  /**
   * Only the last log line counts: collected 3 and distributed 3 require it to end with "job done
   * : 3 msg collected / 3 msg distributed".
   */
  static void assertJobDone(int collected, int distributed) throws IOException {
    List<String> lines = log();
    assertTrue(lines.get(lines.size() - 1).endsWith("job done : " + collected +
      " msg collected / " + distributed + " msg distributed"));
  }

  /**
   * The first body line must be the X-fetcher header carrying TelraVex.version, and the rest must
   * equal the original message line for line.
   */
  static void assertForwarded(MailPeer.Mail mail, String[] message,
    String... to) {
    assertEquals(Arrays.asList(to), mail.to);
    assertEquals("X-fetcher:" + TelraVex.version, mail.data.get(0));
    assertEquals(Arrays.asList(message), mail.data.subList(1, mail.data.size()));
  }

  @Test
  public void oneRunResendsEveryMailAndReports() throws Exception {
    MailPeer pop1 = new MailPeer("pw1", FIRST, SECOND);
    MailPeer pop2 = new MailPeer("pw2", THIRD);
    MailPeer smtp = new MailPeer(null);
    // Recipients in one destination are separated by ';', and each becomes a separate RCPT.
    configure(smtp.port(), "account.number=2",
      account(1, pop1, "alice", "pw1", "bob@x;carol@x", "yes"),
      account(2, pop2, "dave", "pw2", "erin@x", "no"));
    TelraVex.main(new String[0]);

    // Three forwarded messages plus the report, which is expected last.
    assertEquals(4, smtp.mails.size());
    assertForwarded(smtp.mails.get(0), FIRST, "bob@x", "carol@x");
    assertForwarded(smtp.mails.get(1), SECOND, "bob@x", "carol@x");
    assertForwarded(smtp.mails.get(2), THIRD, "erin@x");
    // delete=yes must produce a DELE for each of pop1's messages, while delete=no on pop2 must
    // produce none.
    assertTrue(pop1.commands.containsAll(Arrays.asList("DELE 1", "DELE 2")));
    assertTrue(pop2.commands.toString().indexOf("DELE") < 0);

    MailPeer.Mail report = smtp.mails.get(3);
    assertEquals(Arrays.asList("boss@x"), report.to);
    assertTrue(report.data.containsAll(Arrays.asList(
      "Fetched 2 on 127.0.0.1 for alice", "Fetched 1 on 127.0.0.1 for dave",
      "Total msg collected :   3", "Total msg distributed : 3")));
    assertJobDone(3, 3);
  }

  @Test
  public void oneAccountRunsThroughToTheReport() throws Exception {
    MailPeer pop = new MailPeer("pw", FIRST);
    MailPeer smtp = new MailPeer(null);
    configure(smtp.port(), "account.number=1",
      account(1, pop, "alice", "pw", "bob@x", "no"));
    TelraVex.main(new String[0]);

    // One forwarded message plus the report.
    assertEquals(2, smtp.mails.size());
    assertTrue(smtp.mails.get(1).data.contains("Fetched 1 on 127.0.0.1 for alice"));
    assertJobDone(1, 1);
  }

  @Test
  public void wrongPasswordIsLoggedAndTheNextAccountFetched() throws Exception {
    MailPeer pop1 = new MailPeer("right", FIRST);
    MailPeer pop2 = new MailPeer("pw", SECOND);
    MailPeer smtp = new MailPeer(null);
    configure(smtp.port(), "account.number=2",
      account(1, pop1, "alice", "wrong", "bob@x", "yes"),
      account(2, pop2, "dave", "pw", "erin@x", "yes"));
    TelraVex.main(new String[0]);

    // The POP3 error text must reach the log, and the second account must still be fetched, so
    // only its message is counted.
    assertLogged("-ERR [AUTH] Authentication failed.");
    assertForwarded(smtp.mails.get(0), SECOND, "erin@x");
    assertJobDone(1, 1);
  }

  @Test
  public void unreachableSmtpServerLeavesMailsInEmergencyDirectory()
    throws Exception {
    // A port that was just released, so the connection to the destination is expected to fail.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    File dir = new File("emergency").getAbsoluteFile();
    dir.mkdirs();
    // Emptying the folder, then seeding msg0.txt, lets the test check that new files are numbered
    // after it and that it is left untouched: three files in all.
    for (File f : dir.listFiles())
      f.delete();
    Files.write(new File(dir, "msg0.txt").toPath(), Arrays.asList("kept"));
    MailPeer pop = new MailPeer("pw", FIRST, SECOND);
    configure(closed.getLocalPort(), "account.number=1",
      account(1, pop, "alice", "pw", "bob@x", "no"),
      "emergency.directory=" + dir);
    TelraVex.main(new String[0]);

    assertEquals(3, dir.list().length);
    assertEquals(Arrays.asList("kept"), read(new File(dir, "msg0.txt")));
    // Saved messages keep the "." terminator line the POP3 peer sent.
    assertEquals(Arrays.asList("Subject: first", "From: a@x", "", "one", "."),
      read(new File(dir, "msg1.txt")));
    assertEquals(Arrays.asList("Subject: second", "", "two", "."),
      read(new File(dir, "msg2.txt")));
    assertLogged("Unable to connect to destination server");
    assertJobDone(2, 0);
  }

  @Test
  public void daemonWithNothingToFetchSendsNoReport() throws Exception {
    // An empty maildrop, so STAT answers "+OK 0 0".
    MailPeer pop = new MailPeer("pw");
    MailPeer smtp = new MailPeer(null);
    configure(smtp.port(), "account.number=1",
      account(1, pop, "alice", "pw", "bob@x", "yes"), "daemon.sleeptime=x");
    // main runs on its own daemon thread because in daemon mode it does not return.
    Thread daemon = new Thread(() -> TelraVex.main(new String[] {"daemon"}));
    daemon.setDaemon(true);
    daemon.start();
    // the daemon sleeps once its run is done
    for (int i = 0; i < 500 && daemon.getState() != Thread.State.TIMED_WAITING; i++)
      Thread.sleep(20);

    assertJobDone(0, 0);
    assertTrue(smtp.mails.isEmpty());
    assertLogged("daemon.sleeptime must be an integer");

    // woken, it runs once more and sleeps again, on a stack that has not grown
    daemon.interrupt();
    // Counts TelraVex.main frames on sleeping threads once "USER alice" appears past index 0,
    // which means a second session has logged in.
    int depth = 0;
    for (int i = 0; i < 500 && depth == 0; i++) {
      Thread.sleep(20);
      for (Map.Entry<Thread, StackTraceElement[]> t :
        Thread.getAllStackTraces().entrySet())
        if (t.getKey().getState() == Thread.State.TIMED_WAITING &&
          pop.commands.lastIndexOf("USER alice") > 0)
          for (StackTraceElement e : t.getValue())
            if (e.getClassName().equals("TelraVex") && e.getMethodName().equals("main"))
              depth++;
    }
    // A count of exactly one means the second run did not re-enter main on the same stack.
    assertEquals(1, depth);
  }

  @Test
  public void missingConfigurationIsLogged() throws Exception {
    // With no configuration file, main must log the failure rather than throw out of the test.
    new File("mfetcher.cnf").delete();
    TelraVex.main(new String[0]);
    assertLogged("Couldn't load configuration file \"mfetcher.cnf\"");
  }
}

/*
 * Checks Log: each write adds a line made of a word, a date and time stamp, " - " and the text,
 * and a line limit that drops older lines when the log is opened again.
 */
package ch.velmeza.j.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LogTest {

  @Test
  public void writesDatedLinesAndKeepsTheLastMaxLines() throws Exception {
    File file = new File("logtest.log");
    file.delete();
    // The limit of 2 is not applied while writing: all four lines are present after dispose.
    Log log = new Log(file.getPath(), 2);
    for (int i = 1; i <= 4; i++)
      log.write("line " + i);
    log.dispose();
    List<String> lines = Files.readAllLines(file.toPath());
    assertEquals(4, lines.size());
    for (int i = 0; i < 4; i++)
      assertTrue(lines.get(i).matches(
        "\\S+ \\d\\d\\.\\d\\d\\.\\d\\d, \\d\\d:\\d\\d:\\d\\d - line " + (i + 1)));

    new Log(file.getPath(), 2).dispose();
    assertEquals(lines.subList(2, 4), Files.readAllLines(file.toPath()));
  }
}

/*
 * Keeps a bounded text log file. Opening reads any existing lines, trims them to the newest
 * maxLines, recreates the file with those lines, and leaves one writer open. Later calls to write
 * append timestamped lines through that writer, and dispose closes it, so it must be called last.
 */
package ch.velmeza.j.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class Log
  {
  /**
   * Default cap of 5120 lines, used by the one-argument constructor; the two-argument constructor
   * sets the field before calling open, so trimming uses the given value.
   */
  int maxLines = 5*1024;
  BufferedWriter bw;
  SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd.MM.yy, HH:mm:ss");
  
  public Log(String fileName, int maxLines) throws IOException
    {
    this.maxLines=maxLines;
    open(fileName);
    }
  
  public Log(String fileName) throws IOException
    {
    open(fileName);
    }
  
  private void open(String fileName) throws IOException
    {

    Vector result = new Vector();
    try
      {
      // A missing file is not an error: FileNotFoundException is caught below, leaving result
      // empty, so an empty file is created.
      BufferedReader br = new BufferedReader(new FileReader(fileName));
      String line = br.readLine();
      
      // zuerst alles einlesen
      while (line !=null)
        {
        result.addElement(line);
        // At most maxLines lines are kept, always the newest; older ones are dropped on rewrite.
        line = br.readLine();
        // Wenn die Max-Zeilenanzahl überschritten wird, älteste Zeile entfernen
        if (result.size() > maxLines) result.removeElementAt(0);
        }
      br.close();
      }
    catch (FileNotFoundException fnfe)
      {
      }
    
    // Datei neu anlegen und die behaltenen Zeilen zurückschreiben
    bw = new BufferedWriter(new FileWriter(fileName));
    
    // With maxLines set to zero the reading loop removes every line as soon as it is added, so the
    // file starts empty.
    for (int i=0; i < result.size(); i++)
      {
      String l=(String)result.elementAt(i);
      bw.write(l);
      bw.newLine();
      bw.flush();
      }
    }
  
  public void write(String line) throws IOException
    {
    // The stamp uses the weekday name in the default locale, followed by " - " and the text; the
    // flush makes each entry reach the file at once.
    String date = sdf.format(new Date(System.currentTimeMillis()));
    bw.write(date+" - "+line);
    bw.newLine();
    bw.flush();
    }
  
  public void dispose() throws IOException
    {
    bw.close();
    }
  }

/*
 * Drives Apl2print through a real PrinterJob that writes PostScript to memory, so the workspace
 * decides how many pages print. NEXT is defined before each test and counts its calls in N. A
 * statement that fails must end the job before any page is written. It must also put the exception
 * and the interpreter's message lines on standard output.
 */
package com.ibm.apl2;

import static org.junit.Assert.*;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import org.junit.Before;
import org.junit.Test;

public class Apl2printTest extends Apl2Case {

  @Before
  public void defineNext() throws Apl2exception {
    // 0 (PAGE_EXISTS) for the first three calls, then 1 (NO_SUCH_PAGE)
    Apl2.Execute("\u2395FX 'Z\u2190NEXT' 'N\u2190N+1' 'Z\u2190N>3'");
    Apl2.Execute("N\u21900");
  }

  /** prints with a printer job to a PostScript stream; gives the PostScript and standard output */
  static String[] print(Apl2print printable) throws Exception {
    ByteArrayOutputStream ps=new ByteArrayOutputStream(), out=new ByteArrayOutputStream();
    PrinterJob job=PrinterJob.getPrinterJob();
    // Takes the first stream service that accepts a Printable and writes PostScript, so no printer
    // is needed; the bytes are later read as ISO-8859-1, which maps each byte to one char.
    job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
      DocFlavor.SERVICE_FORMATTED.PRINTABLE,"application/postscript")[0].getPrintService(ps));
    job.setPrintable(printable);
    PrintStream stdout=System.out;
    System.setOut(new PrintStream(out,true));
    try {
      job.print();
    } finally {
      System.setOut(stdout);
    }
    return new String[]{ps.toString("ISO-8859-1"),out.toString()};
  }

  @Test
  public void printsThePagesThatTheWorkspaceGives() throws Exception {
    String[] result=print(new Apl2print(Apl2,"NEXT"));
    assertTrue(result[0].contains("%%Page:"));
    // N above 3 shows that NEXT was called until it gave the no-page result.
    assertTrue(Apl2.Execute("N").intValue()>3);
  }

  @Test
  public void failingStatementEndsThePrinting() throws Exception {
    String[] result=print(new Apl2print(Apl2,"UNDEFINED"));
    assertFalse(result[0].contains("%%Page:"));
    assertTrue(result[1].contains("Apl2exception: com.ibm.apl2.Apl2exception: VALUE ERROR"));
    assertTrue(result[1].contains("      UNDEFINED"));
  }

}

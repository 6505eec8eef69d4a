/*
 * Calls Apl2print.print directly, as a printer job would, with a small off-screen image, a default
 * page format and page index 0. Standard output is captured during the call. A statement that
 * succeeds must give 0 and leave start and end trace lines. A statement that fails, here dividing
 * by zero, must give 1 and leave the interpreter's DOMAIN ERROR text.
 */
package com.ibm.apl2;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class Apl2printTest {

  /** calls print as a printer job does; gives the result and what it printed to standard output */
  private static Object[] print(String statement) throws Exception {
    Apl2interp apl2=new Apl2interp();
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    PrintStream stdout=System.out;
    // Standard output is swapped before the call and restored in the finally block, so trace lines
    // land in the buffer and System.out comes back even if print throws.
    System.setOut(new PrintStream(out,true));
    try {
      Apl2print printable=new Apl2print(apl2,statement);
      int result=printable.print(new BufferedImage(10,10,BufferedImage.TYPE_INT_RGB).getGraphics(),
                                 new PageFormat(),0);
      return new Object[]{result,out.toString()};
    } finally {
      System.setOut(stdout);
      apl2.Stop();
    }
  }

  @Test
  public void printTracesItsSteps() throws Exception {
    Object[] result=print("0");
    assertEquals(0,result[0]);
    assertTrue(((String)result[1]).contains("Apl2print print method starting"));
    assertTrue(((String)result[1]).contains("Apl2print print method ending"));
  }

  @Test
  public void failingStatementReturnsOne() throws Exception {
    Object[] result=print("1\u00f70");
    assertEquals(1,result[0]);
    assertTrue(((String)result[1]).contains("DOMAIN ERROR"));
  }

}

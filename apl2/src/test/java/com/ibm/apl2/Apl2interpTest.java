/*
 * Tests the interpreter API against the fresh interpreter that Apl2Case gives each test. It covers
 * starting and stopping, executing statements and functions with text or Apl2object arguments, and
 * assigning, associating and expunging names. It also covers defined functions and the event
 * numbers and message lines in Apl2exception. Results come back as Apl2object; a statement with no
 * value, such as an assignment, returns null.
 */
package com.ibm.apl2;

import static org.junit.Assert.*;

import org.junit.Test;

public class Apl2interpTest extends Apl2Case {

  /** the exception that a statement throws */
  private Apl2exception failure(String statement) {
    // assertThrows fails the test unless the statement throws Apl2exception, so callers can check
    // its event numbers and Stack directly.
    return assertThrows(Apl2exception.class,()->Apl2.Execute(statement));
  }

  @Test
  public void startAndStop() throws Exception {
    Apl2interp second=new Apl2interp(new String[]{"-ws","1000"});
    second.Stop();
    // A second Stop on a stopped interpreter must not throw; only later use, such as Execute,
    // reports that it has been stopped.
    second.Stop();
    assertEquals("Apl2interp has been stopped",
                 assertThrows(Apl2exception.class,()->second.Execute("1")).getMessage());
    assertEquals("Unable to start APL2 interpreter",
                 assertThrows(Apl2exception.class,()->new Apl2interp(new String[]{"-unknown"})).getMessage());
  }

  @Test
  public void attentionIsPendingOnce() throws Exception {
    assertFalse(Apl2.IsInterruptPending());
    // Sends SIGINT to this JVM's own process, then polls every 20 ms for at most 100 tries, about
    // two seconds, because the signal arrives asynchronously; the last assert shows that reading
    // the flag clears it.
    new ProcessBuilder("kill","-INT",""+ProcessHandle.current().pid()).start().waitFor();
    boolean pending=false;
    for (int i=0; i<100 && !pending; i++) {
      Thread.sleep(20);
      pending=Apl2.IsInterruptPending();
    }
    assertTrue(pending);
    assertFalse(Apl2.IsInterruptPending());
  }

  @Test
  public void executeStatement() throws Exception {
    Apl2object text=new Apl2object(Apl2,"2 3\u2374\u23736");
    for (Apl2object o : new Apl2object[]{Apl2.Execute("2 3\u2374\u23736"),Apl2.Execute(text)}) {
      assertEquals(Apl2object.CDWRTI,o.type());
      assertEquals(2,o.rank());
      assertArrayEquals(new int[]{2,3},o.shape());
      assertArrayEquals(new int[]{1,2,3,4,5,6},o.intarrayValue());
    }
  }

  @Test
  public void executeFunction() throws Exception {
    Apl2object five=new Apl2object(Apl2,5);
    Apl2object minus=new Apl2object(Apl2,"-");
    assertEquals(-5,Apl2.Execute("-",five).intValue());
    assertEquals(-5,Apl2.Execute(minus,five).intValue());
    Apl2object left=new Apl2object(Apl2,new int[]{2,3});
    Apl2object ten=new Apl2object(Apl2,10);
    assertArrayEquals(new int[]{12,13},Apl2.Execute(left,"+",ten).intarrayValue());
    // Dividing the integers 10 and 4 through a function object gives a real result, type CDWRTR,
    // of 2.5.
    Apl2object quotient=Apl2.Execute(ten,new Apl2object(Apl2,Apl2interp.Divide),new Apl2object(Apl2,4));
    assertEquals(Apl2object.CDWRTR,quotient.type());
    assertEquals(2.5,quotient.doubleValue(),0);
  }

  @Test
  public void assignThenRead() throws Exception {
    Apl2.Assign("X",new Apl2object(Apl2,41));
    assertEquals(42,Apl2.Execute("X+1").intValue());
    Apl2.Assign(new Apl2object(Apl2,"Y"),new Apl2object(Apl2,"text"));
    assertEquals("text",Apl2.Execute("Y").stringValue());
  }

  @Test
  public void associate() throws Exception {
    Apl2.Associate(3,11,"A1");
    Apl2.Associate(3,11,new Apl2object(Apl2,"A2"));
    Apl2.Associate("it's",11,"A3");
    Apl2.Associate("it's",11,new Apl2object(Apl2,"A4"));
    Apl2.Assign("V",new Apl2object(Apl2,1));
    assertEquals("Association of V failed.",
                 assertThrows(Apl2exception.class,()->Apl2.Associate(3,11,"V")).getMessage());
  }

  @Test
  public void expunge() throws Exception {
    Apl2.Assign("X",new Apl2object(Apl2,1));
    Apl2.Expunge("X");
    Apl2exception e=failure("X");
    assertEvent(e,3,1);
    // Stack holds the error name, then the failing statement indented by six blanks.
    assertArrayEquals(new String[]{"VALUE ERROR","      X"},e.Stack);
  }

  @Test
  public void definedFunction() throws Exception {
    Apl2.Execute("\u2395FX 'Z\u2190A PLUS B' 'T\u2190A+B' 'Z\u2190T\u00d72'");
    Apl2.Assign("A",new Apl2object(Apl2,"global"));
    // PLUS doubles the sum, so 3 PLUS 4 gives (3+4)×2 = 14. Header argument A is local and leaves
    // the global A unchanged, while T is not localized and keeps 7 afterwards.
    assertEquals(14,Apl2.Execute("3 PLUS 4").intValue());
    assertEquals("global",Apl2.Execute("A").stringValue());
    assertEquals(7,Apl2.Execute("T").intValue());
    Apl2.Execute("\u2395FX 'NONE B' 'U\u2190B'");
    // NONE has no result in its header, so executing it gives null.
    assertNull(Apl2.Execute("NONE 5"));
  }

  @Test
  public void errors() throws Exception {
    assertEvent(failure("1 +"),2,1);
    assertEvent(failure("1\u00f70"),5,4);
    assertEvent(failure("1 2+1 2 3"),5,3);
    assertEvent(failure("(2 2\u23741)+1 2"),5,2);
    assertNull(Apl2.Execute("X\u21905"));
    Apl2interp small=new Apl2interp(new String[]{"-ws","100"});
    try {
      assertEvent(assertThrows(Apl2exception.class,()->small.Execute("\u23731000")),1,3);
    } finally {
      small.Stop();
    }
  }

}

/*
 * Tests that Apl2object keeps each Java value it is built from and gives it back through the
 * matching accessor, with the APL type, rank and shape reported for it. It also covers reading
 * arrays in row order and moving a value between two interpreters through its Apl2cdr bytes.
 * Further cases cover use after Free or Stop, and the exceptions from accessors and constructors.
 */
package com.ibm.apl2;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class Apl2objectTest extends Apl2Case {

  /**
   * A scalar has rank 0 and an empty shape, unlike the one-item vector that a one-character String
   * gives.
   */
  private static void assertScalar(int type,Apl2object o) throws Apl2exception {
    assertEquals(type,o.type());
    assertEquals(0,o.rank());
    assertEquals(0,o.shape().length);
  }

  @Test
  public void javaValuesComeBack() throws Exception {
    Apl2object o=new Apl2object(Apl2,true);
    assertScalar(Apl2object.CDWRTB,o);
    assertTrue(o.booleanValue());
    o=new Apl2object(Apl2,(byte)-7);
    assertScalar(Apl2object.CDWRTI,o);
    assertEquals(-7,o.byteValue());
    assertEquals(-7,new Apl2object(Apl2,(short)-7).shortValue());
    assertEquals(1<<30,new Apl2object(Apl2,1<<30).intValue());
    assertEquals(1L<<40,new Apl2object(Apl2,1L<<40).longValue());
    o=new Apl2object(Apl2,'q');
    assertScalar(Apl2object.CDWRTC,o);
    assertEquals('q',o.charValue());
    o=new Apl2object(Apl2,2.5);
    assertScalar(Apl2object.CDWRTR,o);
    assertEquals(2.5,o.doubleValue(),0);
    assertEquals(1.5f,new Apl2object(Apl2,1.5f).floatValue(),0);
    o=new Apl2object(Apl2,"x");
    assertEquals(Apl2object.CDWRTC,o.type());
    assertArrayEquals(new int[]{1},o.shape());
    assertEquals("x",o.stringValue());
    // The Object cast selects the generic constructor: a String becomes a character vector, and a
    // String array becomes a nested value of type CDWRTA.
    o=new Apl2object(Apl2,(Object)"text");
    assertArrayEquals("text".toCharArray(),o.chararrayValue());
    o=new Apl2object(Apl2,(Object)new int[]{1,2,3});
    assertEquals(Apl2object.CDWRTI,o.type());
    assertEquals(1,o.rank());
    assertArrayEquals(new long[]{1,2,3},o.longarrayValue());
    assertArrayEquals(new double[]{1,2,3},o.doublearrayValue(),0);
    o=new Apl2object(Apl2,(Object)new String[]{"ab","c"});
    assertEquals(Apl2object.CDWRTA,o.type());
    assertArrayEquals(new String[]{"ab","c"},o.stringarrayValue());
    assertEquals(Apl2object.CDWRTG,new Apl2object(Apl2,new ArrayList<String>()).type());
    // With true as the third argument, the text comes back as a scalar of type CDWRTG, not as a
    // character vector.
    assertScalar(Apl2object.CDWRTG,new Apl2object(Apl2,(Object)"text",true));
    // The encoded bytes of a boolean vector build a new object that gives the same booleans back.
    o=new Apl2object(Apl2,new Apl2object(Apl2,(Object)new boolean[]{true,false}).cdrValue());
    assertArrayEquals(new boolean[]{true,false},o.booleanarrayValue());
  }

  @Test
  public void arrayAccessorsTakeItemsInRowOrder() throws Exception {
    Apl2object o=Apl2.Execute("2 2\u23741 0 0 1");
    assertArrayEquals(new boolean[]{true,false,false,true},o.booleanarrayValue());
    assertArrayEquals(new byte[]{1,0,0,1},o.bytearrayValue());
    assertArrayEquals(new short[]{1,0,0,1},o.shortarrayValue());
    assertArrayEquals(new float[]{1,0,0,1},o.floatarrayValue(),0);
    // The real 2.0 reads as the int 2 because it is a whole number, while 2.5 in accessorErrors
    // gives DOMAIN ERROR.
    assertArrayEquals(new int[]{3,2},Apl2.Execute("3 2.0").intarrayValue());
  }

  @Test
  public void cdrMovesValuesBetweenInterpreters() throws Exception {
    Apl2interp second=new Apl2interp();
    try {
      Apl2cdr cdr=Apl2.Execute("'ab' (2 2\u2374\u23734) 2.5").cdrValue();
      second.Assign("N",new Apl2object(second,cdr));
      assertArrayEquals(new int[]{3},second.Execute("\u2374N").intarrayValue());
      Apl2object copy=second.Execute("N");
      assertEquals(Apl2object.CDWRTA,copy.type());
      // The copy read back from the second interpreter must encode to identical bytes, so the move
      // loses nothing.
      assertArrayEquals(cdr.Data,copy.cdrValue().Data);
    } finally {
      second.Stop();
    }
  }

  @Test
  public void freedObjectsAreGone() throws Exception {
    Apl2object o=new Apl2object(Apl2,1);
    o.Free();
    // After Free, accessors throw with "Apl2interp is null"; after the interpreter's Stop, they
    // throw with the stopped message instead.
    assertEquals("Apl2interp is null",assertThrows(Apl2exception.class,o::intValue).getMessage());
    Apl2interp second=new Apl2interp();
    Apl2object stopped=new Apl2object(second,1);
    second.Stop();
    assertEquals("Apl2interp has been stopped",assertThrows(Apl2exception.class,stopped::intValue).getMessage());
  }

  @Test
  public void accessorErrors() throws Exception {
    // Reading a number as a string gives event 5 4, and reading a two-item vector as one int gives
    // 5 3; a null value or a false global flag fails with NullPointerException.
    assertEvent(assertThrows(Apl2exception.class,new Apl2object(Apl2,5)::stringValue),5,4);
    assertEvent(assertThrows(Apl2exception.class,new Apl2object(Apl2,(Object)new int[]{1,2})::intValue),5,3);
    assertEquals("DOMAIN ERROR",assertThrows(Apl2exception.class,Apl2.Execute("2.5")::intValue).getMessage());
    assertEquals("Value is null",
                 assertThrows(NullPointerException.class,()->new Apl2object(Apl2,(String)null)).getMessage());
    assertEquals("Global is false",
                 assertThrows(NullPointerException.class,()->new Apl2object(Apl2,(Object)"x",false)).getMessage());
  }

}

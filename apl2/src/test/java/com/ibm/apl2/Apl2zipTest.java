/*
 * Tests that Apl2zip.Unzip restores what Zip made, and that a 10000-byte repeating pattern
 * compresses below a tenth of its size. Unzipping half of the compressed bytes must return a
 * shorter result within the five-second timeout instead of hanging.
 */
package com.ibm.apl2;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class Apl2zipTest {

  @Test
  public void zipThenUnzipGivesTheBytesBack() throws Exception {
    byte[] data=new byte[10000];
    for (int i=0; i<data.length; i++) data[i]=(byte)(i%7);
    byte[] zipped=Apl2zip.Zip(data);
    assertTrue(zipped.length<data.length/10);
    assertArrayEquals(data,Apl2zip.Unzip(zipped));
  }

  @Test(timeout=5000)
  public void unzipOfTruncatedInputReturns() throws Exception {
    byte[] data="The same line again. The same line again. The same line again.".getBytes();
    byte[] zipped=Apl2zip.Zip(data);
    byte[] part=Apl2zip.Unzip(Arrays.copyOf(zipped,zipped.length/2));
    assertTrue(part.length<data.length);
  }

}

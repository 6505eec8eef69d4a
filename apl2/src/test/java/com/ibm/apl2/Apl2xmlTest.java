/*
 * Tests that Apl2xml.xml2apl parses one fixed XML document, given as bytes, as bytes with a base
 * URI, or as a file URI, and sends it to the workspace function XML2APLD. XML2APLD appends its
 * left argument to LOG and its right argument plus a bar to TEXT. Both are then compared with the
 * expected sequence.
 */
package com.ibm.apl2;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class Apl2xmlTest extends Apl2Case {

  private static final byte[] Document=("<root id='7'>hello<b/><![CDATA[x<y]]><!-- note --></root>")
    .getBytes(StandardCharsets.UTF_8);

  /** defines XML2APLD to log each action and its data, each data item closed by a bar */
  private void defineXml2apld() throws Apl2exception {
    Apl2.Execute("\u2395FX 'A XML2APLD B' 'LOG\u2190LOG,A' 'TEXT\u2190TEXT,B,''|'''");
    Apl2.Execute("LOG\u2190\u23730");
    Apl2.Execute("TEXT\u2190''");
  }

  private void assertSent() throws Apl2exception {
    // Each of the nine numbers in LOG pairs with one bar-ended item in TEXT; the CDATA section and
    // the comment arrive as text with their markup kept.
    assertArrayEquals(new int[]{1,2,3,4,1,5,3,3,5},Apl2.Execute("LOG").intarrayValue());
    assertEquals("root|id7|hello||b||<![CDATA[x<y]]>|<!-- note -->||",
                 String.join("",Apl2.Execute("TEXT").stringarrayValue()));
  }

  @Test
  public void xml2aplFromBytes() throws Exception {
    defineXml2apld();
    Apl2xml.xml2apl(Apl2,Document);
    assertSent();
  }

  @Test
  public void xml2aplFromBytesAndBaseUri() throws Exception {
    defineXml2apld();
    Apl2xml.xml2apl(Apl2,Document,"file:/tmp/");
    assertSent();
  }

  @Test
  public void xml2aplFromUri() throws Exception {
    Path file=Files.createTempFile("apl2xml",".xml");
    try {
      Files.write(file,Document);
      defineXml2apld();
      Apl2xml.xml2apl(Apl2,file.toUri().toString());
      assertSent();
    } finally {
      Files.delete(file);
    }
  }

  @Test(expected=Apl2exception.class)
  public void xml2aplNeedsXml2apld() throws Exception {
    Apl2xml.xml2apl(Apl2,Document);
  }

}

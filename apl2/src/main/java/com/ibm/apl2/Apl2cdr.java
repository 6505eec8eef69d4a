package com.ibm.apl2;

/**
  * The Apl2cdr class holds an APL2 value in its byte encoding, so that it
  * can be moved from one Apl2interp environment to another.
  *
  * @see Apl2object
  */
public class Apl2cdr {

  /**
    * The encoded value; the interpreter reads it.
    */
  protected byte[] Data;

  /**
    * Constructs an Apl2cdr from encoded bytes.
    *<p>
    * @param  data      the encoded value.
    */
  public Apl2cdr(byte[] data) {
    // The array is kept as given, not copied, so later changes the caller makes to it change the
    // encoded value.
    Data=data;
  }

}

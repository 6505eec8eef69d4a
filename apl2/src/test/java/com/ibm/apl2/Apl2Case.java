package com.ibm.apl2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/** A test with an interpreter of its own, started before and stopped after each test. */
public abstract class Apl2Case {

  protected Apl2interp Apl2;

  /**
   * A fresh interpreter for each test keeps names assigned in one test from being seen in another.
   */
  @Before
  public void start() throws Apl2exception {
    Apl2=new Apl2interp();
  }

  @After
  public void stop() throws Apl2exception {
    // JUnit runs this after failed tests too, so every interpreter started in start is stopped.
    Apl2.Stop();
  }

  /** checks the two event type numbers of an exception */
  protected static void assertEvent(Apl2exception e,int eventClass,int eventSubclass) {
    assertEquals(eventClass,e.EventClass);
    assertEquals(eventSubclass,e.EventSubclass);
  }

}

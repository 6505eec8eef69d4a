package com.ibm.apl2;

/**
  * The Apl2exception class reports an error raised by the APL2 interpreter
  * or by the APL2 for Java API.
  * <p>
  *
  * The two event type numbers are those of the APL2 event that caused it,
  * for example 5 4 for a DOMAIN ERROR, and the message is its text.
  *
  * @see Apl2interp
  * @see Apl2object
  */
public class Apl2exception extends Exception {

  /**
    * First number of the event type.
    */
  public int EventClass;

  /**
    * Second number of the event type.
    */
  public int EventSubclass;

  /**
    * Message lines of the interpreter; null when the error was raised in Java.
    */
  public String[] Stack;

  /**
    * Constructs an Apl2exception.
    *<p>
    * @param  eventClass     first number of the event type.
    * @param  eventSubclass  second number of the event type.
    * @param  message        text of the error.
    */
  public Apl2exception(int eventClass,int eventSubclass,String message) {
    // The message is what getMessage and toString report, and Apl2print prints it after the class
    // name.
    super(message);
    EventClass=eventClass;
    // Stack is not set here and stays null; Apl2interp builds every Java-raised error this way,
    // with codes 1 5.
    EventSubclass=eventSubclass;
  }

}

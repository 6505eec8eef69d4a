package com.ibm.apl2;

/**
  * The Apl2interp class represents an APL2 interpreter environment.
  * To use the APL2 for Java API, first create an Apl2interp object with either
  * the Apl2interp() or Apl2interp(String[]) constructors.
  * <p>
  *
  * After the Apl2interp object is successfully created, it can be used
  * to execute APL2 statements, create Apl2object objects and invoke methods
  * of Apl2object objects.
  * <p>
  *
  * When the interpreter environment is no longer needed, it should be removed
  * with the Stop() method to release the resources associated with the environment.
  * <p>
  *
  * There are a number of shortcut APL2 constants defined in this class.
  * They represent the single characters that APL2 uses as primitives and the names
  * of system variables and system functions.  For example, the system variable for
  * index origin would normally be typed as <tt>'&#x2395;IO'</tt>, while in APL2 for
  * Java it could be written as Apl2interp.QIO.
  *
  * @see Apl2object
  * @see Apl2exception
  */
public class Apl2interp {

  /**
    * 'Assignment' APL2 primitive.
    */
  public static final char Assignment   = '\u2190';

  /**
    * 'Branch' APL2 primitive.
    */
  public static final char Branch       = '\u2192';

  /**
    * 'Ceiling' APL2 primitive.
    */
  public static final char Ceiling      = '\u2308';

  /**
    * 'Circle' APL2 primitive.
    */
  public static final char Circle       = '\u25CB';

  /**
    * 'Comment' APL2 primitive.
    */
  public static final char Comment      = '\u235D';

  /**
    * 'Decode' APL2 primitive.
    */
  public static final char Decode       = '\u22A5';

  /**
    * 'Del' APL2 primitive.
    */
  public static final char Del          = '\u2207';

  /**
    * 'Del-Tilde' APL2 primitive.
    */
  public static final char DelTilde     = '\u236B';

  /**
    * 'Delta' APL2 primitive.
    */
  public static final char Delta        = '\u2206';

  /**
    * 'Delta-Bar' APL2 primitive.
    */
  public static final char DeltaBar     = '\u2359';

  /**
    * 'Diamond' APL2 primitive.
    */
  public static final char Diamond      = '\u22C4';

  /**
    * 'Divide' APL2 primitive.
    */
  public static final char Divide       = '\u00F7';

  /**
    * 'Drop' APL2 primitive.
    */
  public static final char Drop         = '\u2193';

  /**
    * 'Each' APL2 primitive.
    */
  public static final char Each         = '\u00A8';

  /**
    * 'Enclose' APL2 primitive.
    */
  public static final char Enclose      = '\u2282';

  /**
    * 'Encode' APL2 primitive.
    */
  public static final char Encode       = '\u22A4';

  /**
    * 'Enlist' APL2 primitive.
    */
  public static final char Enlist       = '\u220A';

  /**
    * 'Execute' APL2 primitive.
    */
  public static final char Execute      = '\u234E';

  /**
    * 'Find' APL2 primitive.
    */
  public static final char Find         = '\u2377';

  /**
    * 'Floor' APL2 primitive.
    */
  public static final char Floor        = '\u230A';

  /**
    * 'Format' APL2 primitive.
    */
  public static final char Format       = '\u2355';

  /**
    * 'Grade-Down' APL2 primitive.
    */
  public static final char GradeDown    = '\u2352';

  /**
    * 'Grade-Up' APL2 primitive.
    */
  public static final char GradeUp      = '\u234B';

  /**
    * 'Greater-Than-Or-Equal' APL2 primitive.
    */
  public static final char GreaterEqual = '\u2265';

  /**
    * 'I-Beam' APL2 primitive.
    */
  public static final char IBeam        = '\u2336';

  /**
    * 'Index' APL2 primitive.
    */
  public static final char Index        = '\u2337';

  /**
    * 'Interval' APL2 primitive.
    */
  public static final char Interval     = '\u2373';

  /**
    * 'Jot' APL2 primitive.
    */
  public static final char Jot          = '\u2218';

  /**
    * 'Less-Than-Or-Equal' APL2 primitive.
    */
  public static final char LessEqual    = '\u2264';

  /**
    * 'Match' APL2 primitive.
    */
  public static final char Match        = '\u2261';

  /**
    * 'Matrix-Inverse' APL2 primitive.
    */
  public static final char MatrixInverse = '\u2339';

  /**
    * 'Multiply' APL2 primitive.
    */
  public static final char Multiply     = '\u00D7';

  /**
    * 'Nand' APL2 primitive.
    */
  public static final char Nand         = '\u2372';

  /**
    * 'Natural-Logarithm' APL2 primitive.
    */
  public static final char NaturalLog   = '\u235F';

  /**
    * 'Nor' APL2 primitive.
    */
  public static final char Nor          = '\u2371';

  /**
    * 'Not' APL2 primitive.
    */
  public static final char Not          = '\u007E';

  /**
    * 'Not-Equal' APL2 primitive.
    */
  public static final char NotEqual     = '\u2260';

  /**
    * 'Or' APL2 primitive.
    */
  public static final char Or           = '\u2228';

  /**
    * 'Pick' APL2 primitive.
    */
  public static final char Pick         = '\u2283';

  /**
    * 'Quad' APL2 primitive.
    */
  public static final char Quad         = '\u2395';

  /**
    * 'Quote-Quad' APL2 primitive.
    */
  public static final char QuoteQuad    = '\u235E';

  /**
    * 'Reverse' APL2 primitive.
    */
  public static final char Reverse      = '\u233D';

  /**
    * 'Rotate' APL2 primitive.
    */
  public static final char Rotate       = '\u2296';

  /**
    * 'Shape' APL2 primitive.
    */
  public static final char Shape        = '\u2374';

  /**
    * 'Slash-Bar' APL2 primitive.
    */
  public static final char SlashBar     = '\u233F';

  /**
    * 'Slope-Bar' APL2 primitive.
    */
  public static final char SlopeBar     = '\u2340';

  /**
    * 'Take' APL2 primitive.
    */
  public static final char Take         = '\u2191';

  /**
    * 'Transpose' APL2 primitive.
    */
  public static final char Transpose    = '\u2349';

  /**
    * 'Quad AI' APL2 system variable.
    */
  public static final String QAI   = "\u2395AI";

  /**
    * 'Quad AV' APL2 system variable.
    */
  public static final String QAV   = "\u2395AV";

  /**
    * 'Quad CT' APL2 system variable.
    */
  public static final String QCT   = "\u2395CT";

  /**
    * 'Quad EM' APL2 system variable.
    */
  public static final String QEM   = "\u2395EM";

  /**
    * 'Quad ET' APL2 system variable.
    */
  public static final String QET   = "\u2395ET";

  /**
    * 'Quad FC' APL2 system variable.
    */
  public static final String QFC   = "\u2395FC";

  /**
    * 'Quad IO' APL2 system variable.
    */
  public static final String QIO   = "\u2395IO";

  /**
    * 'Quad LC' APL2 system variable.
    */
  public static final String QLC   = "\u2395LC";

  /**
    * 'Quad LX' APL2 system variable.
    */
  public static final String QLX   = "\u2395LX";

  /**
    * 'Quad NLT' APL2 system variable.
    */
  public static final String QNLT       = "\u2395NLT";

  /**
    * 'Quad PP' APL2 system variable.
    */
  public static final String QPP        = "\u2395PP";

  /**
    * 'Quad PR' APL2 system variable.
    */
  public static final String QPR        = "\u2395PR";

  /**
    * 'Quad PW' APL2 system variable.
    */
  public static final String QPW        = "\u2395PW";

  /**
    * 'Quad RL' APL2 system variable.
    */
  public static final String QRL   = "\u2395RL";

  /**
    * 'Quad SVE' APL2 system variable.
    */
  public static final String QSVE       = "\u2395SVE";

  /**
    * 'Quad TC' APL2 system variable.
    */
  public static final String QTC        = "\u2395TC";

  /**
    * 'Quad TS' APL2 system variable.
    */
  public static final String QTS        = "\u2395TS";

  /**
    * 'Quad TZ' APL2 system variable.
    */
  public static final String QTZ        = "\u2395TZ";

  /**
    * 'Quad UL' APL2 system variable.
    */
  public static final String QUL        = "\u2395UL";

  /**
    * 'Quad WA' APL2 system variable.
    */
  public static final String QWA   = "\u2395WA";

  /**
    * 'Quad AF' APL2 system function.
    */
  public static final String QAF   = "\u2395AF";

  /**
    * 'Quad AT' APL2 system function.
    */
  public static final String QAT   = "\u2395AT";

  /**
    * 'Quad CR' APL2 system function.
    */
  public static final String QCR   = "\u2395CR";

  /**
    * 'Quad DL' APL2 system function.
    */
  public static final String QDL   = "\u2395DL";

  /**
    * 'Quad EA' APL2 system function.
    */
  public static final String QEA   = "\u2395EA";

  /**
    * 'Quad EC' APL2 system function.
    */
  public static final String QEC   = "\u2395EC";

  /**
    * 'Quad ES' APL2 system function.
    */
  public static final String QES   = "\u2395ES";

  /**
    * 'Quad EX' APL2 system function.
    */
  public static final String QEX   = "\u2395EX";

  /**
    * 'Quad FX' APL2 system function.
    */
  public static final String QFX   = "\u2395FX";

  /**
    * 'Quad IB' APL2 system function.
    */
  public static final String QIB   = "\u2395IB";

  /**
    * 'Quad NA' APL2 system function.
    */
  public static final String QNA   = "\u2395NA";

  /**
    * 'Quad NC' APL2 system function.
    */
  public static final String QNC   = "\u2395NC";

  /**
    * 'Quad NL' APL2 system function.
    */
  public static final String QNL   = "\u2395NL";

  /**
    * 'Quad PK' APL2 system function.
    */
  public static final String QPK   = "\u2395PK";

  /**
    * 'Quad TF' APL2 system function.
    */
  public static final String QTF   = "\u2395TF";

  /**
    * 'Quad SVC' APL2 system function.
    */
  public static final String QSVC       = "\u2395SVC";

  /**
    * 'Quad SVO' APL2 system function.
    */
  public static final String QSVO       = "\u2395SVO";

  /**
    * 'Quad SVQ' APL2 system function.
    */
  public static final String QSVQ       = "\u2395SVQ";

  /**
    * 'Quad SVR' APL2 system function.
    */
  public static final String QSVR       = "\u2395SVR";

  /**
    * 'Quad SVS' APL2 system function.
    */
  public static final String QSVS       = "\u2395SVS";

  /**
    * 'Quad UCS' APL2 system function.
    */
  public static final String QUCS       = "\u2395UCS";

  static {
    // The result is discarded; the call only runs float-to-string code before the native library
    // loads, so that work is already done when native code starts.
    Float.toString(0.0f);
    // Every native method in this class needs this library, so a load failure here makes the class
    // unusable before any interpreter can be constructed.
    System.loadLibrary("apl2java");
  }

  /**
   * Native handle of the interpreter environment; zero means never started or already stopped, and
   * ValidateApl2interp relies on that value.
   */
  protected int Apl2Env;
  /**
   * True only for objects built by the public constructors; Stop ignores environments not started
   * from Java, such as those wrapped by the private constructor.
   */
  private boolean StartedByJava;

  /**
    * Constructs an Apl2interp object with additional start options.
    * <p>
    *@param  args        optional start parameters.  These are sent directly
    *                    to the interpreter.
    * @see Apl2exception
    */
  public Apl2interp(String[] args) throws Apl2exception {
    // A zero handle from the native start is treated as failure, since zero is the marker for a
    // stopped environment.
    Apl2Env=Apl2Start(args);
    if (Apl2Env==0) {
      throw new Apl2exception(1,5,"Unable to start APL2 interpreter");
    }
    // Set only after a non-zero handle, so a failed start never leaves an object that Stop would
    // try to end.
    StartedByJava=true;
  }

  private native int Apl2Start(String[] args) throws Apl2exception;

  /**
    * Constructs an Apl2interp object.
    * @see Apl2exception
    */
  public Apl2interp() throws Apl2exception {
    Apl2Env=Apl2Start();
    if (Apl2Env==0) {
      throw new Apl2exception(1,5,"Unable to start APL2 interpreter");
    }
    StartedByJava=true;
  }

  private native int Apl2Start() throws Apl2exception;

  /**
    * Stops an Apl2interp object that was started by Java.
    * Once the environment has been stopped, it cannot be restarted with this object
    * handle.
    * @see Apl2exception
    */
  public void Stop() throws Apl2exception {
    // Repeated calls are harmless: after the first stop the handle is zero and the body is
    // skipped.
    if (Apl2Env!=0 && StartedByJava) {
      ValidateApl2interp(this);
      Apl2Stop(Apl2Env);
      // Zeroing the handle after the native stop makes every later call fail validation instead of
      // reaching a released environment.
      Apl2Env=0;
    }
  }

  private native void Apl2Stop(int Environ) throws Apl2exception;

  /**
    * Tests for a pending interrupt.
    * @see Apl2exception
    */
  public boolean IsInterruptPending() throws Apl2exception {
    ValidateApl2interp(this);
    return Apl2IsInterruptPending(Apl2Env);
  }

  private native boolean Apl2IsInterruptPending(int Environ) throws Apl2exception;

  /**
    * Assigns a value to an APL2 variable.
    *<p>
    * @param  name      name of variable (character scalar or vector).
    * @param  value     APL2 object to assign.
    * @see Apl2exception
    */
  public void Assign(Apl2object name,Apl2object value) throws Apl2exception {
    // Checks run before validation and before any native object is made, so a null argument leaves
    // nothing to free.
    if (name==null) {
      throw new NullPointerException("Name is null");
    } else if (value==null) {
      throw new NullPointerException("Value is null");
    }
    ValidateApl2interp(this);
    // The assignment arrow is passed as the middle item, so the call runs name, arrow, value as a
    // three-item expression.
    Apl2object Right=new Apl2object(this,Apl2interp.Assignment);
    try {
      Apl2object o=Execute(name,Right,value);      // calls 3 item Execute
      // The result of the assignment is not needed; it is freed only when the native call returned
      // an object.
      if (o!=null) o.Free();
    } finally {
      Right.Free();
    }
  }

  /**
    * Assigns a value to an APL2 variable.
    *<p>
    * @param  name      name of variable.
    * @param  value     APL2 object to assign.
    * @see Apl2exception
    */
  public void Assign(String name,Apl2object value) throws Apl2exception {
    Apl2object Left;
    if (name==null) {
      throw new NullPointerException("Name is null");
    } else if (value==null) {
      throw new NullPointerException("Value is null");
    }
    ValidateApl2interp(this);
    // The name string becomes an APL2 character object, so it is the left item of the three-item
    // assignment.
    Left=new Apl2object(this,name);
    Apl2object Right=new Apl2object(this,Apl2interp.Assignment);
    try {
      Apl2object o=Execute(Left,Right,value);
      // The order is result, arrow, then name; the arrow and name are freed even if Execute
      // throws.
      if (o!=null) o.Free();
    } finally {
      Right.Free();
      Left.Free();
    }
  }

  /**
    * Associates an APL2 name using the 'Quad NA' system function.
    * An exception is thrown if the association does not succeed.
    *<p>
    * @param  left1     first item of the left argument.
    * @param  left2     second item of the left argument.
    * @param  name      name to associate.
    * @see Apl2exception
    */
  public void Associate(int left1,int left2,Apl2object name)
    throws Apl2exception {
    if (name==null) {
      throw new NullPointerException("Name is null");
    }
    ValidateApl2interp(this);
    // The left argument of Quad NA is a two-item integer vector, for example left1=3 and left2=11
    // give the vector 3 11.
    Apl2object Right=new Apl2object(this,new int[]{left1,left2});
    // This uses the String-function overload of Execute, which builds and frees the Quad NA
    // function object itself.
    Apl2object v=Execute(Right,QNA,name);
    Right.Free();
    // v is read without a null check, so this relies on Quad NA always returning a result.
    int result=v.intValue();
    v.Free();
    // Quad NA returns 1 on success; any other value is reported as an Apl2exception naming the
    // item.
    if (result != 1) {
      throw new Apl2exception(1,5,
                              "Association of "+name+" failed.");
    }
  }

  /**
    * Associates an APL2 name using the 'Quad NA' system function.
    * An exception is thrown if the association does not succeed.
    *<p>
    * @param  left1     first item of the left argument.
    * @param  left2     second item of the left argument.
    * @param  name      name to associate.
    * @see Apl2exception
    */
  public void Associate(int left1,int left2,String name)
    throws Apl2exception {
    if (name==null) {
      throw new NullPointerException("Name is null");
    }
    ValidateApl2interp(this);
    Apl2object Right=new Apl2object(this,new int[]{left1,left2});
    Apl2object Left;
    // The name is wrapped as an APL2 character object so it can be the right argument of Quad NA.
    Left=new Apl2object(this,name);
    Apl2object v=Execute(Right,QNA,Left);
    Right.Free();
    Left.Free();
    // Right and Left are freed before the result is read, so the value read does not depend on
    // them.
    int result=v.intValue();
    v.Free();
    if (result != 1) {
      throw new Apl2exception(1,5,
                              "Association of "+name+" failed.");
    }
  }

  /**
    * Associates an APL2 name using the 'Quad NA' system function.
    * An exception is thrown if the association does not succeed.
    *<p>
    * @param  locator   character locator, the first item of the left argument.
    * @param  stackLevel  second item of the left argument.
    * @param  name      name to associate.
    * @see Apl2exception
    */
  public void Associate(String locator,int stackLevel,Apl2object name)
    throws Apl2exception {
    if (locator==null) {
      throw new NullPointerException("Locator is null");
    } else if (name==null) {
      throw new NullPointerException("Name is null");
    }
    ValidateApl2interp(this);
    // quotes in the locator are doubled so it stays one APL2 character literal
    Apl2object Right=Execute("'"+locator.replace("'","''")+"' "+stackLevel);
    Apl2object v=Execute(Right,QNA,name);
    Right.Free();
    int result=v.intValue();
    v.Free();
    if (result != 1) {
      throw new Apl2exception(1,5,
                              "Association of "+name+" failed.");
    }
  }

  /**
    * Associates an APL2 name using the 'Quad NA' system function.
    * An exception is thrown if the association does not succeed.
    *<p>
    * @param  locator   character locator, the first item of the left argument.
    * @param  stackLevel  second item of the left argument.
    * @param  name      name to associate.
    * @see Apl2exception
    */
  public void Associate(String locator,int stackLevel,String name)
    throws Apl2exception {
    if (locator==null) {
      throw new NullPointerException("Locator is null");
    } else if (name==null) {
      throw new NullPointerException("Name is null");
    }
    ValidateApl2interp(this);
    // quotes in the locator are doubled so it stays one APL2 character literal
    Apl2object Right=Execute("'"+locator.replace("'","''")+"' "+stackLevel);
    Apl2object Left=new Apl2object(this,name);
    Apl2object v=Execute(Right,QNA,Left);
    Right.Free();
    Left.Free();
    int result=v.intValue();
    v.Free();
    if (result != 1) {
      throw new Apl2exception(1,5,
                              "Association of "+name+" failed.");
    }
  }

  /**
    * Expunges a variable.
    * @param  name      name of variable.
    * @see Apl2exception
    */
  public void Expunge(String name) throws Apl2exception {
    if (name==null) {
      throw new NullPointerException("Name is null");
    }
    ValidateApl2interp(this);
    Apl2object Left=new Apl2object(this,name);
    // The Quad EX result is not needed and is freed.
    Apl2object o=Execute(QEX,Left);
    if (o!=null) o.Free();
    // Left is freed only if Quad EX does not throw.
    Left.Free();
  }

  /**
    * Executes a three-item expression in this environment.
    * If an error occurs, an Apl2exception is thrown.
    *<p>
    * @param  left      left argument.
    * @param  function  function to execute.
    * @param  right     right argument.
    * @return the result of the execution.
    * @see Apl2exception
    */
  public Apl2object Execute(Apl2object left,
                            Apl2object function,
                            Apl2object right) throws Apl2exception {
    if (left==null) {
      throw new NullPointerException("Left is null");
    } else if (function==null) {
      throw new NullPointerException("Function is null");
    } else if (right==null) {
      throw new NullPointerException("Right is null");
    }
    ValidateApl2interp(this);
    // left, function and right stay owned by the caller; this overload frees none of them.
    return Apl2Execute(Apl2Env,left,function,right);
  }

  private native Apl2object Apl2Execute(int Environ,
                                        Apl2object left,
                                        Apl2object function,
                                        Apl2object right) throws Apl2exception;

  /**
    * Executes a three-item expression in this environment.
    * This statement creates an Apl2object from the function character string,
    * and then executes the function with the other parameters.
    * @see Apl2exception
    */
  public Apl2object Execute(Apl2object left,
                            String function,
                            Apl2object right) throws Apl2exception {
    if (left==null) {
      throw new NullPointerException("Left is null");
    } else if (function==null) {
      throw new NullPointerException("Function is null");
    } else if (right==null) {
      throw new NullPointerException("Right is null");
    }
    ValidateApl2interp(this);
    // This temporary function object is owned here and freed after the call, even if the native
    // call throws.
    Apl2object Function=new Apl2object(this,function);
    try {
      // The caller owns the returned object and must free it.
      return Apl2Execute(Apl2Env,left,Function,right);
    } finally {
      Function.Free();
    }
  }

  /**
    * Executes a two-item expression in this environment.
    * @param  function  function to execute.
    * @param  right     right argument.
    * @return the result of the execution.
    * @see Apl2exception
    */
  public Apl2object Execute(Apl2object function,
                            Apl2object right) throws Apl2exception {
    if (function==null) {
      throw new NullPointerException("Function is null");
    } else if (right==null) {
      throw new NullPointerException("Right is null");
    }
    ValidateApl2interp(this);
    // Both arguments stay owned by the caller.
    return Apl2Execute(Apl2Env,function,right);
  }

  private native Apl2object Apl2Execute(int Environ,
                                        Apl2object function,
                                        Apl2object right) throws Apl2exception;

  /**
    * Executes a two-item expression in this environment.
    * This statement creates an Apl2object from the function character string,
    * and then executes the function with the right argument.
    * @see Apl2exception
    */
  public Apl2object Execute(String function,
                            Apl2object right) throws Apl2exception {
    if (function==null) {
      throw new NullPointerException("Function is null");
    } else if (right==null) {
      throw new NullPointerException("Right is null");
    }
    ValidateApl2interp(this);
    // The function string is wrapped for this call only and freed before returning.
    Apl2object Function=new Apl2object(this,function);
    try {
      return Apl2Execute(Apl2Env,Function,right);
    } finally {
      Function.Free();
    }
  }

  /**
    * Executes a one-item expression in this environment.
    * @param  expression  expression to execute.
    * @return the result of the execution.
    * @see Apl2exception
    */
  public Apl2object Execute(Apl2object expression) throws Apl2exception {
    if (expression==null) {
      throw new NullPointerException("Expression is null");
    }
    ValidateApl2interp(this);
    // The expression object stays owned by the caller; the result is returned for the caller to
    // free.
    return Apl2Execute(Apl2Env,expression);
  }

  private native Apl2object Apl2Execute(int Environ,
                                        Apl2object expression) throws Apl2exception;

  /**
    * Executes a one-item expression in this environment.
    * This statement creates an Apl2object from the expression character string,
    * and then executes the expression.
    * @see Apl2exception
    */
  public Apl2object Execute(String expression) throws Apl2exception {
    if (expression==null) {
      throw new NullPointerException("Expression is null");
    }
    ValidateApl2interp(this);
    // The expression text is wrapped as an APL2 object, executed and then freed, also when the
    // native call throws.
    Apl2object Expression=new Apl2object(this,expression);
    try {
      return Apl2Execute(Apl2Env,Expression);
    } finally {
      Expression.Free();
    }
  }

  /**
   * Wraps an existing native environment. StartedByJava is false, so Stop never ends it through
   * this object.
   */
  private Apl2interp(int environ) {
    Apl2Env=environ;
    StartedByJava=false;
  }

  /**
    * Verifies that an interpreter exists.
    * <p>
    * An exception is thrown if the interpreter object is null or has been stopped.
    *<p>
    * @see Apl2interp
    */
  protected static void ValidateApl2interp(Apl2interp env) throws Apl2exception {
    // The null and stopped cases share one throw, so both raise the same exception type and codes
    // with different messages.
    String Message=null;
    if (env==null) {
      Message="Apl2interp is null";
    } else if (env.Apl2Env==0) {
      Message="Apl2interp has been stopped";
    }
    if (Message!=null) {
      throw new Apl2exception(1,5,Message);
    }
  }

}

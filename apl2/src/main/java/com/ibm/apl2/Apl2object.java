package com.ibm.apl2;

/**
 * The Apl2object class provides an interface to an object in the APL2 interpreter.
 *
 * An Apl2object instance refers to its object in a particular Apl2interp instance and
 * its value can be retrieved by using the type appropriate accessor functions.
 *
 * Once an instance has been freed, or its Apl2interp is no longer available, using it
 * produces an Apl2exception.
 */
public class Apl2object {
    static {
        // The float conversion runs before the native library loads, so float formatting is set up
        // in the JVM before native code runs.
        Float.toString(0.0f);
        // Every native method in this class resolves against this library, so it must load before
        // any instance is built.
        System.loadLibrary("apl2java");
        }

    /*
     * Type codes returned by type().
     */
    public static final int CDWRTB = 0;

    /**
     * The type codes are numbered 0 to 7 in declaration order, and type() returns one of them.
     */
    public static final int CDWRTI = 1;

    public static final int CDWRTR = 2;

    public static final int CDWRTJ = 3;

    public static final int CDWRTC = 4;

    public static final int CDWRTD = 5;

    public static final int CDWRTA = 6;

    public static final int CDWRTG = 7;

    /**
     * A handle to the object inside the interpreter. Zero means no object: creation failed or Free
     * has run.
     */
    private int ObjData;
    /**
     * Set to null by Free, so a freed instance fails validation before its stale handle reaches
     * native code.
     */
    private Apl2interp Interp;

    /**
     * Construct an Apl2object from a boolean flag.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param global The flag passed to the interpreter.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, boolean global) throws Apl2exception {
        // Validation runs first, so a stopped interpreter is reported before any native call is
        // made with its environment.
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        // A zero handle means the interpreter could not create the object, and the check below
        // turns it into an exception.
        ObjData = Apl2Create(apl, apl.Apl2Env, global);
        // Every public constructor uses this same error code and message when creation returns
        // zero.
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the byte.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, byte value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the character.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, char value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the double.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, double value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the float.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, float value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the int.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, int value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the long.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, long value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the short.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception
     * 
     */
    public Apl2object(Apl2interp apl, short value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the string.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception, NullPointerException
     * 
     */
    public Apl2object(Apl2interp apl, String value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        // Null is rejected in Java before the interpreter is touched, but only after the
        // interpreter has been validated.
        if (value == null) throw new NullPointerException("Value is null");
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is the Java Object.
     *
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception, NullPointerException
     * 
     */
    public Apl2object(Apl2interp apl, Object value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        if (value == null) throw new NullPointerException("Value is null");
        // The runtime class name of the value is passed along, so a subclass is described by its
        // own class and not by Object.
        ObjData = Apl2Create(apl, apl.Apl2Env, value, value.getClass().getName());
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct a global Apl2object whose value is the Java Object.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * param global Must be true.
     * 
     * throws Apl2exception, NullPointerException if value is null or global is false
     * 
     */
    public Apl2object(Apl2interp apl, Object value, boolean global) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        if (value == null) throw new NullPointerException("Value is null");
        // A false flag is reported as a NullPointerException, the same exception type used for a
        // null value.
        if (!global) throw new NullPointerException("Global is false");
        // This creation overload takes the flag instead of the class name, so the value's class
        // name is not passed.
        ObjData = Apl2Create(apl, apl.Apl2Env, value, global);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Construct an Apl2object whose value is taken from the Apl2cdr instance.
     * 
     * param apl An active Apl2interp instance to contain the constructed object.
     * param value The value that defines the new object.
     * 
     * throws Apl2exception, NullPointerException
     * 
     */
    public Apl2object(Apl2interp apl, Apl2cdr value) throws Apl2exception {
        Apl2interp.ValidateApl2interp(apl);
        Interp = apl;
        if (value == null) throw new NullPointerException("Value is null");
        // The Apl2cdr instance is handed to the interpreter as it is; only null is checked here.
        ObjData = Apl2Create(apl, apl.Apl2Env, value);
        if (ObjData == 0) throw new Apl2exception(1, 5, "Interpreter has been stopped");
        }

    /**
     * Accessor for this objects Apl2interp.
     * 
     */
    public Apl2interp GetApl2interp() {
        // Returns null once Free has run.
        return Interp;
    }

    /**
     * Free the resources associated with this instance.
     * 
     * throws Apl2exception if this instance is no longer available.
     * 
     */
    public void Free() throws Apl2exception {
        // Validation runs first, so freeing twice, or freeing after the interpreter stops, throws
        // instead of freeing a stale handle.
        ValidateObject();
        Apl2Free(ObjData);
        // Clearing both fields after the native free makes any later use of this instance fail
        // validation.
        ObjData = 0;
        Interp = null;
    }

    /**
     * Return the type of this instance as one of the defined constants.
     * 
     * throws Apl2exception
     * 
     */
    public int type() throws Apl2exception {
        ValidateObject();
        // The result is expected to be one of the CDWRT constants.
        return Apl2Type(ObjData);
    }

    /**
     * Return the rank of this instance.
     * 
     * throws Apl2exception
     * 
     */
    public int rank() throws Apl2exception {
        ValidateObject();
        return Apl2Rank(ObjData);
    }

    /**
     * Return the shape of this instance as an int array.
     * 
     * throws Apl2exception
     * 
     */
    public int[] shape() throws Apl2exception {
        ValidateObject();
        // The shape array is built by native code, and its length is expected to match rank().
        return Apl2Shape(ObjData);
    }

    /**
     * Get the value of this instance as a boolean.
     * 
     * throws Apl2exception
     * 
     */
    public boolean booleanValue() throws Apl2exception {
        ValidateObject();
        // Each scalar accessor validates first, then asks the interpreter to convert the value; a
        // conversion that fails throws an Apl2exception from native code.
        return booleanApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a byte.
     * 
     * throws Apl2exception
     * 
     */
    public byte byteValue() throws Apl2exception {
        ValidateObject();
        return byteApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a char.
     * 
     * throws Apl2exception
     * 
     */
    public char charValue() throws Apl2exception {
        ValidateObject();
        return charApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a double.
     * 
     * throws Apl2exception
     * 
     */
    public double doubleValue() throws Apl2exception {
        ValidateObject();
        return doubleApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a float.
     * 
     * throws Apl2exception
     * 
     */
    public float floatValue() throws Apl2exception {
        ValidateObject();
        return floatApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as an int.
     * 
     * throws Apl2exception
     * 
     */
    public int intValue() throws Apl2exception {
        ValidateObject();
        return intApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a long.
     * 
     * throws Apl2exception
     * 
     */
    public long longValue() throws Apl2exception {
        ValidateObject();
        return longApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a short.
     * 
     * throws Apl2exception
     * 
     */
    public short shortValue() throws Apl2exception {
        ValidateObject();
        return shortApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a string.
     * 
     * throws Apl2exception
     * 
     */
    public String stringValue() throws Apl2exception {
        ValidateObject();
        return stringApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a boolean array.
     * 
     * throws Apl2exception
     * 
     */
    public boolean[] booleanarrayValue() throws Apl2exception {
        ValidateObject();
        // Each array accessor validates first, then gets a new Java array from native code.
        return booleanarrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a byte array.
     * 
     * throws Apl2exception
     * 
     */
    public byte[] bytearrayValue() throws Apl2exception {
        ValidateObject();
        return bytearrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a character array.
     * 
     * throws Apl2exception
     * 
     */
    public char[] chararrayValue() throws Apl2exception {
        ValidateObject();
        return chararrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a double precision floating point array.
     * 
     * throws Apl2exception
     * 
     */
    public double[] doublearrayValue() throws Apl2exception {
        ValidateObject();
        return doublearrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a floating point array.
     * 
     * throws Apl2exception
     * 
     */
    public float[] floatarrayValue() throws Apl2exception {
        ValidateObject();
        return floatarrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as an integer array.
     * 
     * throws Apl2exception
     * 
     */
    public int[] intarrayValue() throws Apl2exception {
        ValidateObject();
        return intarrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a long array.
     * 
     * throws Apl2exception
     * 
     */
    public long[] longarrayValue() throws Apl2exception {
        ValidateObject();
        return longarrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a short array.
     * 
     * throws Apl2exception
     * 
     */
    public short[] shortarrayValue() throws Apl2exception {
        ValidateObject();
        return shortarrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as a String array.
     * 
     * throws Apl2exception
     * 
     */
    public String[] stringarrayValue() throws Apl2exception {
        ValidateObject();
        return stringarrayApl2Coerce(ObjData);
    }

    /**
     * Get the value of this instance as an Apl2cdr.
     * 
     * throws Apl2exception
     */
    public Apl2cdr cdrValue() throws Apl2exception {
        ValidateObject();
        // The interpreter returns the value in Apl2cdr byte encoding, and that is wrapped in a new
        // Apl2cdr.
        return new Apl2cdr(cdrApl2Coerce(ObjData));
    }

    // Make an object around an APL2 object
    private Apl2object(int Data, Apl2interp apl) {
        // This constructor takes an existing handle without validating it or checking it for zero.
        Interp = apl;
        ObjData = Data;
    }

    /**
     * Check that the interpreter and the data of this instance are still available.
     */
    private void ValidateObject() throws Apl2exception {
        // A null or stopped interpreter fails here, before the handle is checked.
        Apl2interp.ValidateApl2interp(Interp);
        // The native check returns true when the object is gone, so true is the failure case.
        if (Apl2CheckObjData(ObjData))
            throw new Apl2exception(1, 5, "Object is no longer available");
    }

    /**
     * Creation method for a boolean flag
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, boolean global) throws Apl2exception;

    /**
     * Creation method for a byte
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, byte data) throws Apl2exception;

    /**
     * Creation method for a char
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, char data) throws Apl2exception;

    /**
     * Creation method for a double
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, double data) throws Apl2exception;

    /**
     * Creation method for a float
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, float data) throws Apl2exception;

    /**
     * Creation method for an int
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, int data) throws Apl2exception;

    /**
     * Creation method for a long
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, long data) throws Apl2exception;

    /**
     * Creation method for a short
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, short data) throws Apl2exception;

    /**
     * Creation method for a String
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, String data) throws Apl2exception;

    /**
     * The basic constructor for an APL2 Object based on a Java object.
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, Object data, String type) throws Apl2exception;

    /**
     * The global constructor for an APL2 Object based on a Java object.
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, Object data, boolean global) throws Apl2exception;

    /**
     * Creation method for an Apl2cdr
     * 
     */
    private static native int Apl2Create(Apl2interp apl, int Apl2Env, Apl2cdr data) throws Apl2exception;

    /**
     * Return true if the object data is no longer available.
     * 
     */
    private native boolean Apl2CheckObjData(int ObjData);

    /**
     * Free an Apl2object.
     * 
     */
    private native void Apl2Free(int ObjData) throws Apl2exception;

    /**
     * Get the type of an APL2 object
     * 
     */
    private native int Apl2Type(int ObjData) throws Apl2exception;

    /**
     * Get the rank of an APL2 object
     * 
     */
    private native int Apl2Rank(int ObjData) throws Apl2exception;

    /**
     * Get the shape of an APL2 object
     * 
     */
    private native int[] Apl2Shape(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar boolean
     * 
     */
    private native boolean booleanApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar byte
     * 
     */
    private native byte byteApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar char
     * 
     */
    private native char charApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar double
     * 
     */
    private native double doubleApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar float
     * 
     */
    private native float floatApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar integer
     * 
     */
    private native int intApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar long
     * 
     */
    private native long longApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar short
     * 
     */
    private native short shortApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a scalar String
     * 
     */
    private native String stringApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a boolean array
     * 
     */
    private native boolean[] booleanarrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a byte array
     * 
     */
    private native byte[] bytearrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a char array
     * 
     */
    private native char[] chararrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a double array
     * 
     */
    private native double[] doublearrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a float array
     * 
     */
    private native float[] floatarrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to an integer array
     * 
     */
    private native int[] intarrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a long array
     * 
     */
    private native long[] longarrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a short array
     * 
     */
    private native short[] shortarrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to a String array
     * 
     */
    private native String[] stringarrayApl2Coerce(int ObjData) throws Apl2exception;

    /**
     * Convert APL2 object to the byte encoding used by Apl2cdr.
     * 
     */
    private native byte[] cdrApl2Coerce(int ObjData) throws Apl2exception;
    }

/*
 * Declares two static native methods taking an int; initializing the class loads the
 * selfattendance library.
 */
package vellero.selfattendance;

public class Stub
{
    // Native methods
    public static native void classesInit0(int max);
    public static native void classes6Init0(int max);

    static
    {
        System.loadLibrary("selfattendance");
    }
}

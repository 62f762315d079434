package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

// This interface declares C callback functions (must have exactly these names)
public interface Mrk3LinkCallbackInterface {
    /**
     * The signatures must stay as declared, not just the names.
     */
    public void logMessage(String s);
    public void errorMessage(String s);
}

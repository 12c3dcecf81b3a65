package net.tallanex.qik.onlinedatainterface.tallanex;

import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.DataInterfaceExceptionType;

/**
 * Represents a type of exception to check for in the server response.
 * QIK uses a prototype structure to detect the validation 
 * procedure that triggered a failure.
 */
public class ExceptionPrototype {
    
    //CONSTANTS
    //search expression in case insensitive uppercase
    public final String TO_CHECK;
    //which type of exception is this?
    public final DataInterfaceExceptionType EXCEPTION_TYPE;
    //input locale agnostic error message for this exception
    public final String EXCEPTION_MESSAGE;
    
    
    /**
     * Creates a new exception prototype for handling certain QIK upload exceptions
     * NOTE: all expressions to check are dealt as case insensitive!
     * @param textToCheck String to search for
     * @param type which type of exceptions is associated with this exception?
     * @param message locale agnostic error message associated with this exception
     */
    public ExceptionPrototype(String textToCheck, 
                              DataInterfaceExceptionType type,
                              String message) {
        // Upper-casing here lets callers pass the marker in any case; matching only works if the
        // response is upper-cased too, since shouldThrow uses a plain contains.
        TO_CHECK = textToCheck.toUpperCase();
        EXCEPTION_TYPE = type;
        EXCEPTION_MESSAGE = message;
    }
    
    
    /** 
     * Checks if the specified exception should be thrown in this case or not.
     * @param htmlResponseUppercase The HTML response from the server 
     * @return TRUE if the exception should be thrown
     */
    public boolean shouldThrow(String htmlResponseUppercase) {
        //search in the input string
        return htmlResponseUppercase.contains(TO_CHECK);
    }
    
    
    /**
     * Returns an instance of the exception associated with this prototype
     * @return a complete DataInterfaceException
     */
    public DataInterfaceException getException() {
        // Each call builds a fresh exception, so one prototype can be thrown any number of times
        // without sharing a stack trace.
        return new DataInterfaceException(EXCEPTION_TYPE, EXCEPTION_MESSAGE);
    }
    
    
}

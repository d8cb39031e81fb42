package cz.pellero.time;

/**
 * Wrong time exception.
 * Time is not correctly entered.
 * 
 */
public class WrongTimeException extends Exception {
    
}

package cz.pellero.time;

/**
 * Wrong date exception.
 * Date is not correctly entered.
 * 
 */
public class WrongDateException extends Exception {
    
}

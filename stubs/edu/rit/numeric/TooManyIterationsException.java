// Stand-in for the Parallel Java library's edu.rit.numeric.TooManyIterationsException, which no package registry
// serves. It holds only what RadonView calls (see README.md, "Stand-ins").
package edu.rit.numeric;

/**
 * Thrown when an iterative method does not converge within its iteration limit.
 */
public class TooManyIterationsException extends RuntimeException {

    public TooManyIterationsException(String message) {
        super(message);
    }
}

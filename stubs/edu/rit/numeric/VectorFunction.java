// Stand-in for the Parallel Java library's edu.rit.numeric.VectorFunction, which no package registry serves.
// It holds only what RadonView calls (see README.md, "Stand-ins").
package edu.rit.numeric;

/**
 * A function from a vector of arguments to a vector of results, with its partial derivatives.
 */
public interface VectorFunction {

    /**
     * @return the number of results
     */
    public int resultLength();

    /**
     * @return the number of arguments
     */
    public int argumentLength();

    /**
     * Evaluates the function.
     *
     * @param x arguments
     * @param y results (output)
     */
    public void f(double[] x, double[] y);

    /**
     * Evaluates the partial derivatives.
     *
     * @param x arguments
     * @param dydx dydx[i][j] is the derivative of the result i by the argument j (output)
     */
    public void df(double[] x, double[][] dydx);
}

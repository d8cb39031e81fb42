// Stand-in for the Parallel Java library's edu.rit.numeric.NonLinearLeastSquares, which no package registry serves.
// It holds only what RadonView calls (see README.md, "Stand-ins") and hands the minimisation on to the
// Levenberg-Marquardt optimizer of Apache Commons Math.
package edu.rit.numeric;

import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Finds the arguments x that minimise the sum of squares of the results of a vector function.
 */
public class NonLinearLeastSquares {

    /** The function whose results are minimised. */
    public final VectorFunction fcn;

    /** Number of results. */
    public final int M;

    /** Number of arguments. */
    public final int N;

    /** Arguments: the start values before solving, the solution after it. */
    public final double[] x;

    /** Tolerance of the solution. */
    public double tol = 1.0e-7;

    /** Outcome of the last solving: 1 converged, 5 the evaluation limit was reached. */
    public int info;

    public NonLinearLeastSquares(VectorFunction fcn) {
        this.fcn = fcn;
        this.M = fcn.resultLength();
        this.N = fcn.argumentLength();
        this.x = new double[N];
    }

    /**
     * Minimises the sum of squares, starting at x and leaving the solution in x.
     *
     * @param ftol relative tolerance of the sum of squares
     * @param xtol relative tolerance of the arguments
     * @param gtol tolerance of the orthogonality of the results to the derivatives
     * @param maxfev the most evaluations of the function
     * @param mode scaling mode; the arguments are always scaled by the derivatives
     * @param factor bound of the first step
     */
    private void lmder(double ftol, double xtol, double gtol, int maxfev, int mode, double factor) {
        MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
            @Override
            public Pair<RealVector, RealMatrix> value(RealVector point) {
                double[] y = new double[M];
                double[][] dydx = new double[M][N];
                fcn.f(point.toArray(), y);
                fcn.df(point.toArray(), dydx);
                return new Pair<RealVector, RealMatrix>(new ArrayRealVector(y, false), new Array2DRowRealMatrix(dydx, false));
            }
        };
        LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer()
                .withInitialStepBoundFactor(factor)
                .withCostRelativeTolerance(ftol)
                .withParameterRelativeTolerance(xtol)
                .withOrthoTolerance(gtol);
        try {
            RealVector solution = optimizer.optimize(new LeastSquaresBuilder()
                    .start(x)
                    .model(model)
                    .target(new double[M])
                    .maxEvaluations(maxfev)
                    .maxIterations(maxfev)
                    .build()).getPoint();
            System.arraycopy(solution.toArray(), 0, x, 0, N);
            info = 1;
        } catch (TooManyEvaluationsException | TooManyIterationsException ex) {
            info = 5;
        }
    }
}

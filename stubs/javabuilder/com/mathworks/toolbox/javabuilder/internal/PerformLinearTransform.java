/*
 * Stand-in for the compiled SelraNia archive's MATLAB function Perform_Linear_Transform, which runs
 * only in the MATLAB Runtime (see README). MWMCR.invoke runs it here, in Java.
 */
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.util.List;

class PerformLinearTransform {

    /** The UINT16 value of a voxel that no source voxel maps to. */
    private static final int EMPTY = 65535;

    /**
     * Inputs: pixels (width x height x depth), position 1x3, L 3x3 and b 3x1, the last three in
     * (y, x, z) order. The voxel at (i, j, k) sits at (y, x, z) = position + (j, i, k) and moves to
     * L*p + b. Outputs: the moved stack as UINT16, filled by nearest neighbour, over the box the
     * moved stack covers, and that box's lowest corner as the new position, in (y, x, z) order.
     */
    static Object[] run(List<?> rhs) throws MWException {
        if (rhs.size() < 4) {
            throw new MWException("Perform_Linear_Transform: not enough input arguments.");
        }
        MWNumericArray pixels = (MWNumericArray) rhs.get(0);
        double[] position = ((MWNumericArray) rhs.get(1)).getDoubleData();
        double[] l = ((MWNumericArray) rhs.get(2)).getDoubleData();
        double[] b = ((MWNumericArray) rhs.get(3)).getDoubleData();
        if (position.length != 3 || l.length != 9 || b.length != 3) {
            throw new MWException("Perform_Linear_Transform: position must be 1x3, L 3x3 and b 3x1.");
        }
        int[] dims = pixels.getDimensions();
        int w = dims[0], h = dims[1], d = dims.length > 2 ? dims[2] : 1;
        double[] source = pixels.getDoubleData();
        double[][] L = new double[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                L[r][c] = l[c * 3 + r]; // column-major
            }
        }
        double[][] inverse = invert(L);

        // A linear map takes the box's corners to the corners of the moved box.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int corner = 0; corner < 8; corner++) {
            double[] p = {position[0] + ((corner & 2) == 0 ? 0 : h - 1),
                          position[1] + ((corner & 1) == 0 ? 0 : w - 1),
                          position[2] + ((corner & 4) == 0 ? 0 : d - 1)};
            double[] q = multiply(L, p);
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], q[a] + b[a]);
                max[a] = Math.max(max[a], q[a] + b[a]);
            }
        }
        // The small margin keeps rounding noise, such as cos(pi/2), from adding a row.
        int[] low = new int[3], size = new int[3];
        for (int a = 0; a < 3; a++) {
            low[a] = (int) Math.floor(min[a] + 1e-9);
            size[a] = (int) Math.ceil(max[a] - 1e-9) - low[a] + 1;
        }

        int width = size[1], height = size[0], depth = size[2];
        short[] result = new short[width * height * depth];
        for (int k = 0; k < depth; k++) {
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    double[] p = multiply(inverse, new double[]{low[0] + j - b[0], low[1] + i - b[1], low[2] + k - b[2]});
                    long sj = Math.round(p[0] - position[0]);
                    long si = Math.round(p[1] - position[1]);
                    long sk = Math.round(p[2] - position[2]);
                    boolean inside = si >= 0 && si < w && sj >= 0 && sj < h && sk >= 0 && sk < d;
                    // A cast to uint16 rounds and saturates.
                    double value = inside ? source[(int) (si + w * (sj + h * sk))] : EMPTY;
                    result[i + width * (j + height * k)] = (short) Math.max(0, Math.min(EMPTY, Math.round(value)));
                }
            }
        }
        return new Object[]{
            MWNumericArray.newInstance(new int[]{width, height, depth}, result, MWClassID.UINT16),
            MWNumericArray.newInstance(new int[]{1, 3}, new double[]{low[0], low[1], low[2]}, MWClassID.DOUBLE)
        };
    }

    private static double[] multiply(double[][] m, double[] v) {
        double[] result = new double[3];
        for (int r = 0; r < 3; r++) {
            result[r] = m[r][0] * v[0] + m[r][1] * v[1] + m[r][2] * v[2];
        }
        return result;
    }

    // The adjugate over the determinant.
    private static double[][] invert(double[][] m) throws MWException {
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                   - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                   + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        if (Math.abs(det) < 1e-12) {
            throw new MWException("Perform_Linear_Transform: L is singular.");
        }
        double[][] inverse = new double[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // cofactor of m[c][r]
                int r1 = (c + 1) % 3, r2 = (c + 2) % 3, c1 = (r + 1) % 3, c2 = (r + 2) % 3;
                inverse[r][c] = (m[r1][c1] * m[r2][c2] - m[r1][c2] * m[r2][c1]) / det;
            }
        }
        return inverse;
    }
}

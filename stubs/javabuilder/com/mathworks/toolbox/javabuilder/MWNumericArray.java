/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): a numeric
 * MATLAB array, its values held in column-major order as MATLAB holds them.
 */
package com.mathworks.toolbox.javabuilder;

import java.lang.reflect.Array;

public class MWNumericArray {

    private final int[] dims;
    private final double[] data;
    private final MWClassID classID;

    private MWNumericArray(int[] dims, double[] data, MWClassID classID) {
        this.dims = dims.clone();
        this.data = data;
        this.classID = classID;
    }

    /**
     * data is column-major: a double[] for DOUBLE, a short[] read as unsigned for UINT16.
     */
    public static MWNumericArray newInstance(int[] dims, Object data, MWClassID classID) {
        double[] values = new double[Array.getLength(data)];
        for (int i = 0; i < values.length; i++) {
            values[i] = data instanceof short[] ? ((short[]) data)[i] & 0xFFFF : ((Number) Array.get(data, i)).doubleValue();
        }
        return new MWNumericArray(dims, values, classID);
    }

    public int[] getDimensions() {
        return dims.clone();
    }

    public double[] getDoubleData() {
        return data.clone();
    }

    /**
     * A nested Java array of the dims' shape: short for UINT16, double for DOUBLE.
     */
    public Object toArray() {
        Object result = Array.newInstance(classID == MWClassID.UINT16 ? short.class : double.class, dims);
        for (int index = 0; index < data.length; index++) {
            Object row = result;
            int rest = index;
            for (int d = 0; d < dims.length - 1; d++) {
                row = Array.get(row, rest % dims[d]);
                rest /= dims[d];
            }
            // The last dimension's index is what is left of the column-major index.
            if (classID == MWClassID.UINT16) {
                Array.setShort(row, rest, (short) data[index]);
            } else {
                Array.setDouble(row, rest, data[index]);
            }
        }
        return result;
    }

    /**
     * MATLAB's display: each 2-D page as rows of values, a page header where there are more.
     */
    @Override
    public String toString() {
        int rows = dims[0], columns = dims.length > 1 ? dims[1] : 1;
        StringBuilder sb = new StringBuilder();
        for (int page = 0; page * rows * columns < data.length; page++) {
            if (data.length > rows * columns) {
                sb.append("(:,:,").append(page + 1).append(") =\n");
            }
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    double v = data[page * rows * columns + c * rows + r];
                    sb.append(c == 0 ? "" : " ").append(v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v));
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}

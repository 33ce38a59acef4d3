/*
 * Stand-in for the MATLAB Runtime's javabuilder, and for the compiled SelraNia archive that runs in
 * it, neither of which can be had (see README). Instead of loading the archive, invoke runs its one
 * function, Perform_Linear_Transform, in Java (PerformLinearTransform).
 */
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MWMCR {

    private final String componentName;

    private MWMCR(String componentName) {
        this.componentName = componentName;
    }

    public static MWMCR newInstance(MWComponentOptions options, Class<?> factoryClass, String componentName,
                                    String componentId, int[] version) throws MWException {
        return new MWMCR(componentName);
    }

    public static List<Object> getRhsCompat(Object[] rhs, MWFunctionSignature signature) {
        return Arrays.asList(rhs);
    }

    /**
     * Runs the function with rhs as its inputs and sets every element of lhs to one of its outputs.
     */
    public void invoke(List lhs, List rhs, MWFunctionSignature signature) throws MWException {
        if (!signature.hasVarargout && lhs.size() > signature.maxOutputs) {
            throw new MWException(signature.name + ": too many output arguments.");
        }
        if (!signature.hasVarargin && rhs.size() > signature.maxInputs) {
            throw new MWException(signature.name + ": too many input arguments.");
        }
        if (!"Perform_Linear_Transform".equals(signature.name)) {
            throw new MWException("Undefined function '" + signature.name + "' in component " + componentName + ".");
        }
        Object[] outputs = PerformLinearTransform.run(rhs);
        for (int i = 0; i < lhs.size(); i++) {
            lhs.set(i, outputs[i]);
        }
    }

    /**
     * Reads each argument as a numeric matrix in MATLAB's notation ("[1 2;3 4]"), runs the function
     * with as many outputs as it allows, and prints them.
     */
    public void runMain(MWFunctionSignature signature, String[] args) throws MWException {
        List<Object> rhs = new ArrayList<Object>();
        for (String arg : args) {
            rhs.add(parseMatrix(arg));
        }
        List<Object> lhs = Arrays.asList(new Object[signature.maxOutputs]);
        invoke(lhs, rhs, signature);
        for (int i = 0; i < lhs.size(); i++) {
            System.out.println("output " + (i + 1) + " =\n" + lhs.get(i));
        }
    }

    private static MWNumericArray parseMatrix(String text) throws MWException {
        String[] rows = text.trim().replaceAll("^\\[|\\]$", "").split(";");
        double[][] values = new double[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r].trim();
            try {
                values[r] = row.isEmpty() ? new double[0] : Arrays.stream(row.split("[\\s,]+")).mapToDouble(Double::parseDouble).toArray();
            } catch (NumberFormatException e) {
                throw new MWException("Not a numeric matrix: " + text);
            }
            if (values[r].length != values[0].length) {
                throw new MWException("Rows of different lengths in the matrix: " + text);
            }
        }
        int columns = values[0].length;
        double[] data = new double[rows.length * columns];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < columns; c++) {
                data[c * rows.length + r] = values[r][c];
            }
        }
        return MWNumericArray.newInstance(new int[]{rows.length, columns}, data, MWClassID.DOUBLE);
    }

    // The stand-in holds no native resources to free.
    public void dispose() {
    }
}

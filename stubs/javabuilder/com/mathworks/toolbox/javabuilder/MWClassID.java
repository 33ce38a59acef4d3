/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): the MATLAB
 * classes of numeric arrays that the code uses.
 */
package com.mathworks.toolbox.javabuilder;

public enum MWClassID {
    UINT16,
    DOUBLE
}

/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): an error
 * raised by the runtime or by the function it runs.
 */
package com.mathworks.toolbox.javabuilder;

public class MWException extends Exception {

    public MWException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): an object
 * holding runtime resources that must be freed.
 */
package com.mathworks.toolbox.javabuilder;

public interface Disposable {

    void dispose();
}

/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): a CTF
 * archive found through a class's class loader.
 */
package com.mathworks.toolbox.javabuilder;

public class MWCtfClassLoaderSource extends MWCtfSource {

    // The stand-in loads no archive, so the class is not kept.
    public MWCtfClassLoaderSource(Class<?> sourceClass) {
    }
}

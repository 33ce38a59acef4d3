/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): a CTF
 * archive found in a directory.
 */
package com.mathworks.toolbox.javabuilder;

public class MWCtfDirectorySource extends MWCtfSource {

    // The stand-in loads no archive, so the directory is not kept.
    public MWCtfDirectorySource(String directory) {
    }
}

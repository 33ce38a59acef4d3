/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): where a
 * CTF archive is extracted to.
 */
package com.mathworks.toolbox.javabuilder;

public class MWCtfExtractLocation {

    public static final MWCtfExtractLocation EXTRACT_TO_CACHE = new MWCtfExtractLocation(null);

    // The stand-in extracts nothing, so the path is not kept.
    public MWCtfExtractLocation(String path) {
    }
}

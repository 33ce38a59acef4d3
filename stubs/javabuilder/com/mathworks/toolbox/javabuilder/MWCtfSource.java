/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): where a
 * component's CTF archive is loaded from. The stand-in loads no archive.
 */
package com.mathworks.toolbox.javabuilder;

public abstract class MWCtfSource {
}

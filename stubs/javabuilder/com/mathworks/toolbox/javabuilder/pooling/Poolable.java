/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): marks a
 * component interface for pooled access, which the stand-in does not provide.
 */
package com.mathworks.toolbox.javabuilder.pooling;

public interface Poolable {
}

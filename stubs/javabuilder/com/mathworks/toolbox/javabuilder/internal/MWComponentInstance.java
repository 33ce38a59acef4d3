/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): the base of
 * a component class, holding the runtime instance its functions run in.
 */
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.Disposable;

public class MWComponentInstance<T> implements Disposable {

    protected final MWMCR fMCR;

    protected MWComponentInstance(MWMCR mcr) {
        this.fMCR = mcr;
    }

    @Override
    public void dispose() {
        fMCR.dispose();
    }
}

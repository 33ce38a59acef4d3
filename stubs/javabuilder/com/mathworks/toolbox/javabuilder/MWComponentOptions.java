/*
 * Stand-in for the MATLAB Runtime's javabuilder, which no registry serves (see README): the CTF
 * source a runtime instance is created with; an extract location is accepted and not kept.
 */
package com.mathworks.toolbox.javabuilder;

public class MWComponentOptions {

    private MWCtfSource ctfSource;

    public MWComponentOptions(Object[] options) {
        for (Object option : options) {
            if (option instanceof MWCtfSource) {
                ctfSource = (MWCtfSource) option;
            }
        }
    }

    public MWComponentOptions(MWComponentOptions options) {
        this.ctfSource = options.ctfSource;
    }

    public MWCtfSource getCtfSource() {
        return ctfSource;
    }

    public void setCtfSource(MWCtfSource ctfSource) {
        this.ctfSource = ctfSource;
    }
}

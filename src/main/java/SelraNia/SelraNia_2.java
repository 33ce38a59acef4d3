package SelraNia;

import com.mathworks.toolbox.javabuilder.Disposable;
import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWCtfDirectorySource;
import com.mathworks.toolbox.javabuilder.MWCtfExtractLocation;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.HashSet;
import java.util.Set;

/**
 * The SelraNia class provides a Java interface to the MATLAB functions contained in the file:
 * <pre>
 *  SelraNia.m
 * </pre>
 * The {@link #dispose} method <b>must</b> be called on a SelraNia instance when it is no longer needed to ensure that native resources allocated by this class are properly freed.
 * @MatlabUID D4B9B91D05B0F63FF4C60CF94234EEA9
 */
public class SelraNia_2 extends MWComponentInstance<SelraNia_2>
{
    /**
     * Records all instances currently in use; used by {@link #disposeAllInstances}
     */
    private static final Set<Disposable> sInstances = new HashSet<Disposable>();
    
    /**
     * Signature of the Perform_Linear_Transform MATLAB function.
     */
    private static final MWFunctionSignature sPerform_Linear_TransformSignature =
        new MWFunctionSignature(/* max outputs = */ 2,
                                /* has varargout = */ false,
                                /* function name = */ "Perform_Linear_Transform",
                                /* max inputs = */ 4,
                                /* has varargin = */ false);
    
    /**
     * Creates a new instance of the SelraNia class using the parameters specified by {@literal protected} {@link MWComponentInstance#MWComponentInstance(com.mathworks.toolbox.javabuilder.internal.MWMCR) the superclass constructor}.
     * <p>
     * {@literal ---Begin Full Signature---}
     * <ul>
     * <li>Superclass Signature: {@link MWComponentInstance#MWComponentInstance(com.mathworks.toolbox.javabuilder.internal.MWMCR) MWComponentInstance(MWMCR mcr)} throws {@link MWException}</li>
     * </ul>
     * {@literal ---End Full Signature---}
     * <p>
     * <p>To synchronously invoke the MATLAB function:
     * <ul>
     * <li> {@link #Perform_Linear_Transform}
     * </ul>
     * <p>
     * @throws MWException An error has occurred during the function call.
     */
    private SelraNia_2(final MWMCR mcr) throws MWException {
        super(mcr);
        // add this to sInstances
        synchronized(SelraNia_2.class) {
            // The instance is registered only after super(mcr) returns, so a failed construction
            // leaves nothing in sInstances. The class lock is the same one used by dispose and
            // disposeAllInstances, because HashSet is not synchronized.
            sInstances.add(this);
        }
    }
    
    /**
     * Creates a new instance of the SelraNia class. This instance is initialized
     * by using the {@link SelraNiaMCRFactory} MCR factory.
     * <p>
     * To synchronously invoke the MATLAB function:
     * <ul>
     * <li> {@link #Perform_Linear_Transform}
     * </ul>
     * <p>
     * @throws MWException An error has occurred during the function call.
     */
    public SelraNia_2() throws MWException {
        // Default options extract the CTF archive to the cache and load it through this package's
        // class loader.
        this(SelraNiaMCRFactory.newInstance());
    }
    
    
    private static MWComponentOptions getPathToComponentOptions(String path)
    {
        // The same path serves as both the extraction location and the directory CTF source.
        // Because a CTF source is set, the factory does not substitute its default source.
        return new MWComponentOptions(new Object[]{new MWCtfExtractLocation(path), new MWCtfDirectorySource(path)});
    }
    
    /**
     * Creates a new instance of the SelraNia class. The SelraNia 
     * CTF archive is extracted to <VAR>path</VAR> or a sub-directory thereof. This instance is initialized 
     * by using the {@link SelraNiaMCRFactory} MCR factory.
     * <p>
     * To synchronously invoke the MATLAB function:
     * <ul>
     * <li> {@link #Perform_Linear_Transform}
     * </ul>
     * <p>
     * @param path path to extract CTF contents to.
     * @throws MWException An error has occurred during the function call.
     */
    public SelraNia_2(String path) throws MWException {
        this(SelraNiaMCRFactory.newInstance(getPathToComponentOptions(path)));
    }
    
    /**
     * Creates a new instance of the SelraNia class. This instance is initialized
     * by using the {@link SelraNiaMCRFactory} MCR factory.
     * <p>
     * To synchronously invoke the MATLAB function:
     * <ul>
     * <li> {@link #Perform_Linear_Transform}
     * </ul>
     * <p>
     * @param componentOptions controls the CTF archive location and extraction behavior.
     * @throws MWException An error has occurred during the function call.
     */
    public SelraNia_2(final MWComponentOptions componentOptions) throws MWException {
        this(SelraNiaMCRFactory.newInstance(componentOptions));
    }
    
    
    /**
     * Frees native resources associated with this object
     */
    @Override
    public void dispose() {
        // The finally block unregisters the instance even when the superclass dispose throws, so
        // sInstances never keeps an entry that dispose was already called on.
        try {
            super.dispose();
        } finally {
            // remove this from sInstances
            synchronized(SelraNia_2.class) {
                sInstances.remove(this);
            }
        }
    }
    
    
    /**
     * Runs the <code>Perform_Linear_Transform</code> MATLAB function with the command-line
     * arguments, printing any error that occurs.
     */
    public static void main (String[] aArgs) {
        
        try {
            MWMCR mcr = SelraNiaMCRFactory.newInstance();
            mcr.runMain(sPerform_Linear_TransformSignature, aArgs);
            mcr.dispose();
        } catch (Throwable t) {
            // Throwable is caught so that any failure, including runtime errors, is printed
            // instead of escaping main.
            t.printStackTrace();
        }
        
    }
    
    /**
     * Call {@link #dispose} on all SelraNia instances currently loaded
     * in this ClassLoader. After calling <code>disposeAllInstances</code>, do not
     * call any methods on any SelraNia object instantiated prior to
     * calling <code>disposeAllInstances</code>.
     * @see #dispose
     */
    public static void disposeAllInstances()
    {
        // The class lock is held for the whole loop, so other threads cannot construct or dispose
        // instances while the registry is walked and cleared.
        synchronized(SelraNia_2.class) {
            for (Disposable instance : new HashSet<Disposable>(sInstances)) {
                instance.dispose();
            }
            sInstances.clear();
        }
    }
    
    /**
     * Provides the interface for calling the <code>Perform_Linear_Transform</code>
     * MATLAB function where the lhs arguments are type <code>Object</code>.
     *
     * @param lhs List to receive the MATLAB output arguments.
     * @param rhs List containing the input arguments.
     *
     * @throws MWException An error has occurred during the function call.
     */
    public void Perform_Linear_Transform(java.util.List lhs, java.util.List rhs) throws MWException
    {
        // The invoke call fills lhs with the outputs. The number of outputs requested follows from
        // the size of lhs, and the signature allows at most 2.
        fMCR.invoke(lhs, rhs, sPerform_Linear_TransformSignature);
    }
    
    /**
     * Provides the interface for calling the <code>Perform_Linear_Transform</code>
     * MATLAB function where the lhs arguments are type <code>Object</code>.
     *
     * @param lhs Array of length nargout to receive the MATLAB output arguments.
     * @param rhs Array of length nargin containing the input arguments.
     *
     * @throws MWException An error has occurred during the function call.
     */
    public void Perform_Linear_Transform(Object[] lhs, Object[] rhs) throws MWException
    {
        // Arrays.asList returns fixed-size lists backed by the given arrays. Outputs written into
        // the lhs list therefore land directly in the caller's lhs array.
        fMCR.invoke( java.util.Arrays.asList(lhs),
                     java.util.Arrays.asList(rhs),
                     sPerform_Linear_TransformSignature);
    }
    
    /**
     * Provides the interface for calling the <code>Perform_Linear_Transform</code>
     * MATLAB function where the lhs arguments are type <code>Object</code>.
     *
     * @param nargout Number of output arguments to return.
     * @param rhs Input arguments.
     * @return Array of length nargout holding the MATLAB output arguments.
     *
     * @throws MWException An error has occurred during the function call.
     */
    public Object[] Perform_Linear_Transform(int nargout, Object... rhs) throws MWException
    {
        // nargout sets the output array length; for example, nargout 1 returns an array of length
        // 1 holding only the first output. A negative value throws NegativeArraySizeException
        // before any call is made. The signature allows at most 2 outputs.
        Object[] lhs = new Object[nargout];
        fMCR.invoke( java.util.Arrays.asList(lhs),
                     MWMCR.getRhsCompat(rhs, sPerform_Linear_TransformSignature),
                     sPerform_Linear_TransformSignature);
        // The returned array is the one invoke wrote into through the backing list.
        return lhs;
    }
}

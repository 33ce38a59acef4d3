package SelraNia;

import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWCtfClassLoaderSource;
import com.mathworks.toolbox.javabuilder.MWCtfExtractLocation;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

/**
 * This class contains static methods to instantiate the MATLAB Runtime
 * multiple times within the same application.
 */
public class SelraNiaMCRFactory
{
    // Component ID
    private static final String sComponentId = "PerformLinea_D4B9B91D05B0F63FF4C60CF94234EEA9";
    
    // Component name
    private static final String sComponentName = "SelraNia";
    
    /* Options determining the behavior of this factory, specifying default CTF
     * archive source and caching behavior.
     */
    private static final MWComponentOptions sDefaultComponentOptions =
        new MWComponentOptions(new Object[]{
            MWCtfExtractLocation.EXTRACT_TO_CACHE, new MWCtfClassLoaderSource(SelraNiaMCRFactory.class)
        });
    
    /* Constructor is private so that all instantiation occurs in a static
     * context.
     */
    private SelraNiaMCRFactory() {
        super();
    }
    
    /**
     * Initializes a new instance of the MCR. Note that more than one instance
     * of the MCR may be created in a single application.
     * 
     * @param options Options used to create the MCR instance.
     * @return Newly constructed MCR instance.
     * @throws MWException Error during MCR creation.
     */
    public static MWMCR newInstance(MWComponentOptions options) throws MWException
    {
        // A null options argument fails here with a NullPointerException. When the caller gave no
        // CTF source, the default class-loader source is supplied so the runtime always has an
        // archive to load.
        if (null == options.getCtfSource()) {
            // The default source is set on this new object built from the caller's options, not on
            // the argument itself.
            options = new MWComponentOptions(options);
            options.setCtfSource(sDefaultComponentOptions.getCtfSource());
        }
        // Every call creates a separate runtime instance; nothing here caches or reuses an earlier
        // one.
        return MWMCR.newInstance(
            options, SelraNiaMCRFactory.class, sComponentName,
            sComponentId, new int[]{9,5,0}
        );
    }
        
    /**
     * Constructs and initializes a new instance of the MCR using a set of
     * default options. Note that more than one instance of the MCR may be
     * created in a single application.
     * 
     * @return Newly constructed MCR instance.
     * @throws MWException Error during MCR creation.
     */
    public static MWMCR newInstance() throws MWException {
        // The default options already carry a CTF source, so the null-source branch above leaves
        // them unchanged.
        return newInstance(sDefaultComponentOptions);
    }
}

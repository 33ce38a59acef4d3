package SelraNia;

import com.mathworks.toolbox.javabuilder.pooling.Poolable;

import java.rmi.RemoteException;

/**
 * <p>
 * Interface describing the publicly accessible methods of the SelraNia component,
 * for use with pooled access.
 * </p>
 */
public interface SelraNiaRemote extends Poolable
{
    /**
     * Same varargs call as the component class, but declared with RemoteException for pooled
     * access.
     */
    Object[] Perform_Linear_Transform(int nargout, Object... rhs) throws RemoteException;
    void dispose() throws RemoteException;
}

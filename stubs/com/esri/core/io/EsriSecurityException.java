// Stand-in for the mapping SDK (not served on any registry): a service refused the request's credentials or token.
package com.esri.core.io;

public class EsriSecurityException extends EsriServiceException
{
    public EsriSecurityException(int code, String description)
    {
        super(code, description);
    }
}

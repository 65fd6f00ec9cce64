// Stand-in for the mapping SDK (not served on any registry): a user name and password for a token service.
package com.esri.core.io;

import java.io.Serializable;

public class UserCredentials implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _userName;
    private String _password;
    private String _tokenServiceUrl;

    public UserCredentials()
    {
    }

    public void setUserAccount(String userName, String password)
    {
        _userName = userName;
        _password = password;
    }

    public void setTokenServiceUrl(String url)
    {
        _tokenServiceUrl = url;
    }

    /** Read by the stand-in's server clients (com.esri.core.geometry.RestSupport). */
    public String getUserName()
    {
        return _userName;
    }

    public String getPassword()
    {
        return _password;
    }

    public String getTokenServiceUrl()
    {
        return _tokenServiceUrl;
    }
}

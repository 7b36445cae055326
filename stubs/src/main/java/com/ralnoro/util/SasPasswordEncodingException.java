// Stand-in for the password encoder's exception for text it cannot encode or decode.
package com.ralnoro.util;

public class SasPasswordEncodingException extends com.ralnoro.util.ChainedException
{
    public SasPasswordEncodingException() { super(); }
    public SasPasswordEncodingException(String message) { super(message); }
    public SasPasswordEncodingException(String message, Throwable cause) { super(message, cause); }
    public SasPasswordEncodingException(Throwable cause) { super(cause); }
}

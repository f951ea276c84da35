/*
 * Stand-in for the SIP application server console API (not part of this project): the error a
 * TMClientManager call reports.
 */
package com.jaltatia.sipas.console.api;

public class TMClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TMClientException(String a_Message, Throwable a_Cause)
    {
        super(a_Message, a_Cause);
    }
}

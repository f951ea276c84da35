package com.jaltatia.mgmt.trust.tmclient;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Exception class return by the Client API class. The class subclasses the
 * {@link Exception} class and can be caugth and handled by users. The class
 * also has helper methods to attach a series of exceptions to the cerent one
 * and another method to return each of those exceptions.
 */

public class TMClientLibException extends Exception {

    private static final long serialVersionUID = -3280735465038215186L;      
    /**
     * Stays null until addException is first called.
     */
    private Collection<Throwable> m_Exceptions;
    
    public TMClientLibException(String message) {
        super(message);
    }

    public TMClientLibException(String message, Throwable cause) {
        super(message, cause);
        
    }
    
    @Deprecated
    public String getExceptionDescription() {
        return this.getMessage();                
    }
    
    /**
     * An exception can be converted to a series of exceptions
     * using this method
     * @param e  - The Exceptions to be added
     */
    @Deprecated
    public void addException( Throwable e )
    {
    	// The list is created on the first add.
    	if(m_Exceptions == null)
    	{
    		m_Exceptions = new ArrayList<Throwable>();
    	}
    	m_Exceptions.add(e);
    }

    /**
     * Returns the series (Collection) of all exceptions added to this class
     * @return The series of exceptions
     */
    @Deprecated
    public Collection<Throwable> getAggregatedExceptions()
    {
    	// With nothing added, returns a new one-element list holding this exception. Otherwise it
    	// returns the stored collection itself, so caller changes affect it, and this exception is
    	// absent unless it was added.
    	if(m_Exceptions == null)
    	{
    		Collection<Throwable> exceptions = new ArrayList<Throwable>(1);
    		exceptions.add(this);
    		return exceptions;
    	}
    	else
    	{
    		return m_Exceptions;    		
    	}
    }
}

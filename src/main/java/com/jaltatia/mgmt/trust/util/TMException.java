package com.jaltatia.mgmt.trust.util;

/**
 * TMException serves as base exception class for all exceptions pertaining to the Trust Management
 * Client. 
 * 
 */
public class TMException extends Exception
{
   
	private int mErrorCode = 100 ;
	private String mDetailedMsg = null ;
	private String mDisplayMsg = null ;
	private Throwable mCause = null ;
	private static final long serialVersionUID = 1L ;
	   
    /**
     * Constructor
     */
    public TMException()
    {
    	super() ;
    }
    
    /**
     * Constructor with a exception message
     */
    public TMException(String displayMessage)
    {
    	super(displayMessage) ;
    	mDisplayMsg = displayMessage ;
    }
    
    public TMException ( Throwable cause ) {
        super ( cause ) ;
        this.mCause = cause ;
    }
    
    public TMException(String displayMessage
    		, Throwable cause)
    {
    	super(displayMessage, cause) ;
    	this.mDisplayMsg = displayMessage ;
        this.mCause = cause ;
    }

    /**
     * Constructor with all the parameters
     * @param displayMessage descriptive exception message that needs to be displayed to the end user/GUI
     * @param detailedMsg detailed exception message that goes into the logs 
     * @param cause exception cause
     */
    public TMException(String displayMessage
    		, String detailedMsg
    		, Throwable cause)
    {	
    	super(displayMessage, cause) ;
    	this.mDisplayMsg = displayMessage ;
    	this.mDetailedMsg = detailedMsg ;
    	this.mCause = cause ;
    }
    
    /**
     * Constructor with all the parameters and an error code.
     * @param displayMessage descriptive exception message that needs to be displayed to the end user/GUI
     * @param detailedMsg detailed exception message that goes into the logs
     * @param cause exception cause
     * @param errorCode error code; 100 is the generic TMException code
     */
    public TMException(String displayMessage
    		, String detailedMsg
    		, Throwable cause
    		, int errorCode)
    {
    	this(displayMessage,detailedMsg, cause) ;
    	this.mErrorCode = errorCode ;    	
    }    
    
    public String getDisplayMsg()
    {
    	return mDisplayMsg ;
    }
    
    public String getDetailedMsg()
    {
    	return mDetailedMsg ;
    }
    
    public int getErrorCode()
    {
    	return mErrorCode ;
    }
    
    public Throwable getCauseException()
    {
    	return mCause ;
    }
}

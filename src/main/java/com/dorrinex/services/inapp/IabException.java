package com.dorrinex.services.inapp;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = -327632947824901085L;
IabResult mResult;

   public IabException(IabResult r) {
       this(r, null);
   }
   /**
    * r must not be null; its message becomes the exception message.
    */
   public IabException(IabResult r, Exception cause) {
       super(r.getMessage(), cause);
       mResult = r;
   }
   /**
    * Wraps a response code and message in a new IabResult.
    */
   public IabException(int response, String message) {
       this(new IabResult(response, message));
   }
   public IabException(int response, String message, Exception cause) {
       this(new IabResult(response, message), cause);
   }

   /** Returns the IAB result (error) that this exception signals. */
   public IabResult getResult() { return mResult; }
}

/*
 * A checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package de.callalor.securelistener.administration.certs;

public class InstallCertException extends Exception {
	private static final long serialVersionUID = -7303071574801089097L;
	public InstallCertException() {
	    super();
    }
	
	public InstallCertException(String message) {
	    super(message);
	   
    }
	
	public InstallCertException(Throwable cause) {
	    super(cause);
    }
	
	public InstallCertException(String message, Throwable cause) {
	    super(message, cause);
    }
}

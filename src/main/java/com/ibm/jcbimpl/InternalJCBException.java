package com.ibm.jcbimpl;

/**
 * The internal JCB exceptions are thrown by messages coming from the accompanied
 * JCB implementation.
 */

public final class InternalJCBException
   extends Exception
{
	/**
	 * Leaves type 0 and no source.
	 */
	protected InternalJCBException()
	{
	}

/**
 * Exception constructor.
 */
	public InternalJCBException(int type, Throwable source, String msg) {
		super(msg);
		this.type = type;
		this.source = source;
	}
	
/**
 * Exception constructor.
 */
	public InternalJCBException(Throwable source) {
		// With no message, getMessage starts with "null" followed by the nested text.
		this.source = source;
	}
	
/**
 * Returns the last exception message.
 */
	public String getLastMessage() {
		// This is the message without the nested source text that getMessage appends.
		return super.getMessage();
	}
	
/**
 * Returns the exception message.
 */
	public String getMessage() {
		if (source == null) {
			return super.getMessage();
		} else {
			return super.getMessage() + "; nested exception is:" + JCBParameters.nl + '\t' + source;
		}
	}

/**
 * Returns the source exception.
 */
	public Throwable getSourceException() {
		return source;
	}

	// exception kind, interpreted by ErrHandler.repack
	public int type;
	private Throwable source;
}

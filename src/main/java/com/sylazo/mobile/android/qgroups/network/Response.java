/*
 * Generic result holder with a success flag, a technical error description, a message meant for
 * the user and an optional typed content. The no-argument constructor starts out unsuccessful, the
 * three-argument constructor sets the flag and both messages, and content is set only through
 * setContent.
 */
package com.sylazo.mobile.android.qgroups.network;

public class Response<T>
{
	  private boolean succes;
	  private String errorDescription;
	  private String errorUserMessage;
	  private T content;

	  public void setSucces(boolean succes)
	  {
	    this.succes = succes;
	  }

	  public Response(boolean succes, String errorDescription, String errorMessage)
	  {
	    this.succes = succes;
	    this.errorDescription = errorDescription;
	    this.errorUserMessage = errorMessage;
	  }

	  public Response()
	  {
	    this.succes = false;
	  }

	  public boolean isSucces()
	  {
	    return this.succes;
	  }

	  public String getErrorUserMessage() {
	    return this.errorUserMessage;
	  }

	  public String getErrorDescription()
	  {
	    return this.errorDescription;
	  }

	  @Override
	  public String toString()
	  {
	    // The content is left out of the string, so logging a result shows only its status and
	    // messages.
	    return "Succes:" + this.succes + " Description:" + this.errorDescription + " Message:" + this.errorUserMessage;
	  }

	  public T getContent() {
	    return this.content;
	  }
	  public void setContent(T content) {
	    this.content = content;
	  }
}

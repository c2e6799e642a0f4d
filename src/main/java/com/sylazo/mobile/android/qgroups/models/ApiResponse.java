/*
 * Wraps one API reply: a Meta block, a typed payload, a transport success flag that starts false,
 * and an HTTP error text. isSuccessful and getHttpError merge the two failure sources.
 */
package com.sylazo.mobile.android.qgroups.models;

public class ApiResponse<T>
{
	protected Meta meta;
	protected T response;
	protected boolean successful = false;
	protected String httpError;

	@Override
	public String toString()
	{
		return "ApiResponse [meta=" + meta + ", response=" + response + ", successful=" + successful + ", httpError=" + httpError + "]";
	}

	public boolean isSuccessful()
	{
		// Both checks must pass; when successful is true, meta must be set, otherwise getCode
		// throws NullPointerException.
		return successful && meta.getCode() == 200;
	}

	public void setSuccessful(boolean successful)
	{
		this.successful = successful;
	}

	public String getHttpError()
	{
		// Transport failures report httpError, while replies that arrived report the meta's error
		// detail.
		return !successful ? httpError : meta.getErrorDetail();
	}

	public void setHttpError(String httpError)
	{
		this.httpError = httpError;
	}

	public Meta getMeta()
	{
		return meta;
	}

	public void setMeta(Meta meta)
	{
		this.meta = meta;
	}

	public T getResponse()
	{
		return response;
	}

	public void setResponse(T response)
	{
		this.response = response;
	}

}

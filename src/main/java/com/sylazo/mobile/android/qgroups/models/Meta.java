package com.sylazo.mobile.android.qgroups.models;

/**
 * Status part of every response envelope: code 200 means success, errorDetail is the error text.
 */
public class Meta
{
	/**
	 * 0 until set, so a response without a code never reads as 200.
	 */
	private int code;
	private String errorDetail;

	/**
	 * For logs. errorDetail prints as "null" when it is unset.
	 */
	@Override
	public String toString()
	{
		return "Meta [code=" + code + ", errorDetail=" + errorDetail + "]";
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorDetail()
	{
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail)
	{
		this.errorDetail = errorDetail;
	}
}

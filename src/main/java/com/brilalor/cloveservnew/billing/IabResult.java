package com.brilalor.cloveservnew.billing;

/**
 * The outcome of an in-app billing operation: a billing response code (0 is success) and a message.
 */
public class IabResult
{
	int mResponse;
	String mMessage;
	
	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}
	
	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	
	@Override
	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}

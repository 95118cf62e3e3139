// Stand-in for Google Play's in-app billing helper (IabException): a billing operation that failed.
package com.calreto.iap;

public class IabException extends Exception
{
	public IabException(IabResult result)
	{
		super(result.toString());
	}
}

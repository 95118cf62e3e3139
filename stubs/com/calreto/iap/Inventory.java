// Stand-in for Google Play's in-app billing helper (Inventory): the purchases that the store holds.
package com.calreto.iap;

import java.util.ArrayList;
import java.util.List;

public class Inventory
{
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases()
	{
		return mPurchases;
	}
}

/*
 * Looks accounts up in the data source's internal map. An unknown key falls back to the entry
 * stored under key "0", which may itself be absent.
 */
package de.torteria.adfree;

import java.util.HashMap;

public class AccountMap
{
	private HashMap<String, Account> mMap = new HashMap<>();
	
	AccountMap(MyDataSource d) {
		mMap = d.getInternalAccountMap();
	}
	
	Account get(String key) {
		Account a = mMap.get(key);
		if(a == null) a= mMap.get("0");
		return a;
	}
}

/*
 * Wraps the data source's person map and returns the person stored under key "0" whenever a lookup
 * key has no entry.
 */
package de.torteria.adfree;

import java.util.HashMap;

public class PersonMap {
    private HashMap<String, Person> mMap = new HashMap<String, Person>();

    PersonMap(MyDataSource datasource) {
        mMap = datasource.getInternalPersonMap();
    }

    Person get(String key) {
        Person person = mMap.get(key);
        if (person == null) {
            person = mMap.get("0");
        }
        return person;
    }


}

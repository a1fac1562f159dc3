/*
 * Package-private Serializable base with no state, extended by the SDK model classes.
 */
package com.lorralix.java.transcommusdk.models;

import java.io.Serializable;

abstract class SerializableModel implements Serializable {
    private static final long serialVersionUID = 3593283127162694643L;
}

package com.weltevan.netspot.templates;

//A store that a geocensing notification has named, and the day it was named
public class Local {
    int localId;
    String localName;
    String localDate;

    public Local(int localId, String localName, String localDate) {
        this.localId = localId;
        this.localName = localName;
        this.localDate = localDate;
    }

    public int getLocalId() {
        return localId;
    }

    public String getLocalName() {
        return localName;
    }

    public String getLocalDate() {
        return localDate;
    }
}

package com.ralrador.android.sdk;

/**
 * A context represents persona which you want to use to store sensitive medical data into.<br>
 * In terms of AppNucleus a context is a record within a Personal Health Cloud's vault. Basically, it can be viewed as a session.
 */

public class AppNucleusContext {

    private String dataGroup;

    public AppNucleusContext(String dataGroup) {
        this.dataGroup = dataGroup;
    }

    public String getDataGroup() {
        return dataGroup;
    }
}

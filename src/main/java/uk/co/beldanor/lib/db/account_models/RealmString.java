package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;

/**
 * A single String that Realm can store in a RealmList.
 */
public class RealmString extends RealmObject {

    private String mValue;

    public RealmString() {
    }

    public RealmString(String value) {

        mValue = value;
    }

    public String getValue() {

        return mValue;
    }

    public void setValue(String value) {

        mValue = value;
    }
}

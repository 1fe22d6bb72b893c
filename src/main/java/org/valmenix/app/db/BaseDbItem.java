/*
 * Base for database entities, holding a nullable Long _id read through get_id.
 */
package org.valmenix.app.db;

public class BaseDbItem {

    protected Long _id;

    public BaseDbItem() {
    }

    public Long get_id() {
        return _id;
    }

}

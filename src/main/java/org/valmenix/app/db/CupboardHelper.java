package org.valmenix.app.db;

import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Queries on the database that DataBaseHelper opened.
 */
public class CupboardHelper {

    /**
     * All rows of a registered entity; an empty list when there are none.
     */
    public static <T> List<T> getAll(Class<T> clazz) {
        return cupboard().withDatabase(DataBaseHelper.getInstance().getDatabase()).query(clazz).list();
    }

}

package net.zensara.sdevice.aircleaner.core;

import android.content.Context;

import garin.artemiy.sqlitesimple.library.SQLiteSimpleDAO;

/**
 * DAO - Data access object for the city table
 */
class CityDAO extends SQLiteSimpleDAO<CityRecord> {

    public CityDAO(Context context) {
        // Must use the same database name as CityCode, or reads would go to another file.
        super(CityRecord.class, context, CityCode.DATABASE_NAME);
    }
}

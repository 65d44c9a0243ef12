/*
 * Looks up a city's code by name in a local SQLite database. The constructor creates the
 * CityRecord table. getCityCode reads the record whose cityname matches through a new CityDAO and
 * returns its citynum, or null when no record matches.
 */
package net.zensara.sdevice.aircleaner.core;

import android.content.Context;

import garin.artemiy.sqlitesimple.library.SQLiteSimple;

public class CityCode {
	private static String TAG = "=====CityCode.class====";
	public static final String DATABASE_NAME = "CaldeRioDB.sqlite";
	private Context context;

	public CityCode(Context context) {
		SQLiteSimple cityDB = new SQLiteSimple(context, CityCode.DATABASE_NAME);
		cityDB.create(CityRecord.class);
		this.context = context;
	}

	public String getCityCode(String cityName) {
		CityRecord city = new CityDAO(context).readWhere("cityname", cityName);
		return city == null ? null : city.getCitynum();
	}

}

/*
 * One row of the "citydb" table, mapped through the SQLite annotation library. It holds an
 * auto-incremented primary key in column "cityid", plus a city name and a city code. CityCode
 * matches records on the name and returns their code.
 */
package net.zensara.sdevice.aircleaner.core;

import garin.artemiy.sqlitesimple.library.annotations.Column;
import garin.artemiy.sqlitesimple.library.annotations.Table;

@Table(name = "citydb")
public class CityRecord {
	private static String TAG = "=====CityRecord.class====";
	@Column(name = "cityid", isPrimaryKey = true, isAutoincrement = true)
	private int id;
	@Column
	private String cityname;
	@Column
	private String citynum;

	public CityRecord() {
	}

	public int getId() {
		return id;
	}

	public void setId(int cityid) {
		this.id = cityid;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	public void setCitynum(String citynum) {
		this.citynum = citynum;
	}

	public String getCitynum() {
		return citynum;
	}
}

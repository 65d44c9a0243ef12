/* Stand-in for SQLiteSimple's SQLiteSimple: installs a prepackaged database from the assets if
 * there is none yet, and creates the tables of @Table classes. */
package garin.artemiy.sqlitesimple.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import garin.artemiy.sqlitesimple.library.annotations.Column;
import garin.artemiy.sqlitesimple.library.annotations.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class SQLiteSimple {

	private final Context context;
	private final String dbName;

	public SQLiteSimple(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	public void create(Class<?>... classes) {
		File dbFile = context.getDatabasePath(dbName);
		if (!dbFile.exists()) {
			copyAsset(dbFile);
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		try {
			for (Class<?> c : classes) {
				db.execSQL(createTableSql(c));
			}
		} finally {
			db.close();
		}
	}

	private void copyAsset(File dbFile) {
		InputStream in;
		try {
			in = context.getAssets().open(dbName);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			dbFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dbFile);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String createTableSql(Class<?> c) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(c.getAnnotation(Table.class).name()).append(" (");
		boolean first = true;
		for (Field field : c.getDeclaredFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column == null) {
				continue;
			}
			if (!first) {
				sql.append(", ");
			}
			first = false;
			Class<?> type = field.getType();
			boolean integer = type == int.class || type == long.class
					|| type == Integer.class || type == Long.class;
			sql.append(columnName(field)).append(integer ? " INTEGER" : " TEXT");
			if (column.isPrimaryKey()) {
				sql.append(" PRIMARY KEY");
			}
			if (column.isAutoincrement()) {
				sql.append(" AUTOINCREMENT");
			}
		}
		return sql.append(")").toString();
	}

	static String columnName(Field field) {
		String name = field.getAnnotation(Column.class).name();
		return name.length() == 0 ? field.getName() : name;
	}
}

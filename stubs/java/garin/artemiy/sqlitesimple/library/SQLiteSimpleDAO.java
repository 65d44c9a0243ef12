/* Stand-in for SQLiteSimple's SQLiteSimpleDAO: reads rows of a @Table class back as objects. */
package garin.artemiy.sqlitesimple.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import garin.artemiy.sqlitesimple.library.annotations.Column;
import garin.artemiy.sqlitesimple.library.annotations.Table;

import java.lang.reflect.Field;

public class SQLiteSimpleDAO<T> {

	private final Class<T> recordClass;
	private final Context context;
	private final String dbName;

	public SQLiteSimpleDAO(Class<T> recordClass, Context context, String dbName) {
		this.recordClass = recordClass;
		this.context = context;
		this.dbName = dbName;
	}

	/* Returns the first row whose column equals value, or null. */
	public T readWhere(String column, String value) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(dbName), null);
		Cursor cursor = null;
		try {
			String table = recordClass.getAnnotation(Table.class).name();
			cursor = db.query(table, null, column + " = ?", new String[] { value },
					null, null, null, "1");
			if (!cursor.moveToFirst()) {
				return null;
			}
			return toRecord(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

	private T toRecord(Cursor cursor) {
		try {
			T record = recordClass.getDeclaredConstructor().newInstance();
			for (Field field : recordClass.getDeclaredFields()) {
				if (field.getAnnotation(Column.class) == null) {
					continue;
				}
				int index = cursor.getColumnIndex(SQLiteSimple.columnName(field));
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				field.setAccessible(true);
				Class<?> type = field.getType();
				if (type == int.class || type == Integer.class) {
					field.set(record, cursor.getInt(index));
				} else if (type == long.class || type == Long.class) {
					field.set(record, cursor.getLong(index));
				} else {
					field.set(record, cursor.getString(index));
				}
			}
			return record;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

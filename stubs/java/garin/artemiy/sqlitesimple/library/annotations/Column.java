/* Stand-in for SQLiteSimple's @Column: marks a field stored as a column (name "" = field name). */
package garin.artemiy.sqlitesimple.library.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String name() default "";

	boolean isPrimaryKey() default false;

	boolean isAutoincrement() default false;
}

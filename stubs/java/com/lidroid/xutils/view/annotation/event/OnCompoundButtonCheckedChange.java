/* Stand-in for xUtils 2's @OnCompoundButtonCheckedChange: marks a method(CompoundButton, boolean)
 * to call when one of the buttons changes its checked state. */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnCompoundButtonCheckedChange {
	int[] value();
}

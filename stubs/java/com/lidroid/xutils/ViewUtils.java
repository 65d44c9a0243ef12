/* Stand-in for xUtils 2's ViewUtils: binds @OnClick and @OnCompoundButtonCheckedChange methods
 * of a target to the views with those ids under a root view. */
package com.lidroid.xutils;

import android.view.View;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

	public static void inject(Object target, View root) {
		// Superclasses first, so that a subclass binding for the same id wins.
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Stops at android. and java. classes, so their methods are never scanned.
		for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			classes.add(0, c);
		}
		for (Class<?> c : classes) {
			for (Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick != null) {
					bindClick(target, root, method, onClick.value());
				}
				OnCompoundButtonCheckedChange onChecked =
						method.getAnnotation(OnCompoundButtonCheckedChange.class);
				if (onChecked != null) {
					bindCheckedChange(target, root, method, onChecked.value());
				}
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.");
	}

	private static void bindClick(final Object target, View root, final Method method, int[] ids) {
		method.setAccessible(true);
		for (int id : ids) {
			View view = root.findViewById(id);
			// An id missing under root is skipped silently.
			if (view == null) {
				continue;
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invoke(method, target, v);
				}
			});
		}
	}

	private static void bindCheckedChange(final Object target, View root, final Method method,
			int[] ids) {
		method.setAccessible(true);
		for (int id : ids) {
			View view = root.findViewById(id);
			if (view == null) {
				continue;
			}
			((CompoundButton) view).setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							invoke(method, target, buttonView, isChecked);
						}
					});
		}
	}

	private static void invoke(Method method, Object target, Object... args) {
		try {
			method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Unwraps the method's own exception, so a test sees it rather than an
			// InvocationTargetException.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}

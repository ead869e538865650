/*
 * Wraps a public no-argument method, found by name on a bean class, as a static function from the
 * bean class's space to the space of the method's return type. Each result comes from invoking
 * that method on the given object.
 */
package solvitix.gui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.Spaces;

/** The value of a bean's getter, by its name. */
public class BeanFunction<O, V> extends StaticFunction<O, V> {
	private final Method getter;

	public BeanFunction(Class<O> beanClass, String getterName) {
		this(beanClass, getter(beanClass, getterName));
	}

	private BeanFunction(Class<O> beanClass, Method getter) {
		super(Spaces.javaClass(beanClass), Spaces.javaClass(getter.getReturnType()));
		this.getter = getter;
	}

	private static Method getter(Class beanClass, String name) {
		try {
			Method getter = beanClass.getMethod(name);
			getter.setAccessible(true);
			return getter;
		} catch (NoSuchMethodException e) {
			// A missing getter fails here at construction, not at first use.
			throw new IllegalArgumentException(e);
		}
	}

	public V getResult(O object) {
		try {
			return (V) getter.invoke(object);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

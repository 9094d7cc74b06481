package com.welrator.calc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Member access "target.name": a variable of a namespace (ns.var), a static field or method of a
 * class named in the script (Calendar.YEAR, Math.max), or a public field or method of an object.
 * Methods are found by name and arity, with the arguments cast to the parameter types.
 */
public class ExprFuncMember extends ExprFunc {

	String name;
	/**
	 * The class the target names, found at compile time; the member is then a static one.
	 */
	Class staticClass = null;

	public ExprFuncMember(Expr applyTo, String name) {
		this.name = name;
		setApplyTo(applyTo);
	}

	/**
	 * A target name that stayed unresolved may name a class; any other name is left for run time,
	 * where it may be a namespace or a variable.
	 */
	@Override
	public Expr compile(CompEnv env) throws CompileException {
		// A name target stays an uncompiled ExprName so that getNamespace can still try it as a
		// namespace at run time. Only other targets are compiled.
		if (applyTo instanceof ExprName) {
			try {
				staticClass = TypeFactory.createType(((ExprName) applyTo).getFullName());
			} catch (ClassNotFoundException cnfe) {
				// not a class name
			}
		} else applyTo = applyTo.compile(env);
		return this;
	}

	@Override
	public Object evaluate(CalcEnv env) throws CalcException {
		NamespaceProvider ns = getNamespace(env);
		// A namespace of that name wins over a field of an object of the same name.
		if (ns != null) return lookupIn(ns).evaluate(env);
		return getField(getTarget(env)).get(env);
	}

	@Override
	public LValue evaluateLValue(CalcEnv env) throws CalcException {
		NamespaceProvider ns = getNamespace(env);
		if (ns != null) return lookupIn(ns).evaluateLValue(env);
		return getField(getTarget(env));
	}

	/**
	 * Calls the public method of this name and arity that takes the arguments as they are, or
	 * else the first one they can be cast to. A class target takes only static methods.
	 */
	public Object evaluateMethod(CalcEnv env, Object[] args) throws CalcException {
		Object target = getTarget(env);
		boolean isStatic = target instanceof Class;
		Class cls = isStatic ? (Class) target : target.getClass();
		Method[] methods = cls.getMethods();
		// Pass 0 takes only arguments that already fit. Pass 1 allows casts. An exact overload
		// therefore wins over an earlier one that would need a cast.
		for (int pass = 0; pass < 2; pass++) {
			for (Method m : methods) {
				if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
				// For a class target the methods of that class are searched, never those of
				// java.lang.Class itself.
				if (isStatic && !Modifier.isStatic(m.getModifiers())) continue;
				Object[] cargs = castArgs(env, m.getParameterTypes(), args, pass > 0);
				if (cargs == null) continue;
				try {
					return getAccessible(m).invoke(isStatic ? null : target, cargs);
				} catch (InvocationTargetException ite) {
					// Reports the exception the called method threw, not the reflection wrapper.
					throw new CalcException(this, "Exception in " + this + ": " + ite.getCause(), ite.getCause());
				} catch (IllegalAccessException iae) {
					throw new CalcException(this, "Cannot access " + m, iae);
				}
			}
		}
		throw new CalcException(this, "Cannot find method '" + name + "' with " + args.length + " arguments in " + cls.getName());
	}

	private NamespaceProvider getNamespace(CalcEnv env) {
		// A target that resolved to a class is never a namespace.
		if (staticClass == null && applyTo instanceof ExprName) return ((ExprName) applyTo).getAsNamespace(env);
		return null;
	}

	private Expr lookupIn(NamespaceProvider ns) throws CalcException {
		Expr e = ns.lookup(name);
		if (e == null) throw new CalcException(this, "Cannot find '" + name + "' in namespace " + applyTo);
		return e;
	}

	/**
	 * The object whose member this is, or the Class for a static member.
	 */
	private Object getTarget(CalcEnv env) throws CalcException {
		Object target = staticClass != null ? staticClass : applyTo.evaluate(env);
		if (target == null) throw new CalcException(this, "Cannot access '" + name + "' of null " + applyTo);
		return target;
	}

	private FieldValue getField(Object target) throws CalcException {
		Class cls = target instanceof Class ? (Class) target : target.getClass();
		try {
			Field f = cls.getField(name);
			// Without this, reading a field declared in a non-public class fails with
			// IllegalAccessException. That failure then comes from the FieldValue constructor.
			if (!Modifier.isPublic(f.getDeclaringClass().getModifiers())) f.trySetAccessible();
			// A static field is read and written without a receiver.
			return new FieldValue(f, Modifier.isStatic(f.getModifiers()) ? null : target);
		} catch (NoSuchFieldException nsfe) {
			throw new CalcException(this, "Cannot find field '" + name + "' in " + cls.getName());
		} catch (IllegalAccessException iae) {
			throw new CalcException(this, "Cannot access field '" + name + "' in " + cls.getName(), iae);
		}
	}

	/**
	 * Returns the arguments fitted to the parameter types, or null when one does not fit. Without
	 * cast only values that are instances of the (boxed) types fit; null fits any object type.
	 */
	private static Object[] castArgs(CalcEnv env, Class[] types, Object[] args, boolean cast) {
		Object[] res = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Class type = boxed(types[i]);
			res[i] = args[i];
			if (args[i] == null) {
				// A null cannot be passed to a primitive parameter, so this method does not fit.
				if (types[i].isPrimitive()) return null;
			} else if (!type.isInstance(args[i])) {
				if (!cast) return null;
				// A null from castTo means no cast exists, and this method is skipped.
				res[i] = env.castTo(type, args[i]);
				if (res[i] == null) return null;
			}
		}
		return res;
	}

	private static Class boxed(Class type) {
		// For example int.class gives Integer.class. Reference types come back unchanged.
		return MethodType.methodType(type).wrap().returnType();
	}

	/**
	 * A method of a class that is not public is called through a public type that declares it,
	 * as an interface does for an anonymous class.
	 */
	private static Method getAccessible(Method m) {
		if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) return m;
		Method pm = findPublic(m.getDeclaringClass(), m);
		if (pm != null) return pm;
		// No public declaring type exists. If this fails, invoke throws IllegalAccessException,
		// which is reported as "Cannot access".
		m.trySetAccessible();
		return m;
	}

	private static Method findPublic(Class c, Method m) {
		if (c == null) return null;
		if (Modifier.isPublic(c.getModifiers())) {
			try {
				return c.getMethod(m.getName(), m.getParameterTypes());
			} catch (NoSuchMethodException nsme) {
				// not declared here
			}
		}
		// The superclass chain is searched before the interfaces, and the first match wins.
		Method res = findPublic(c.getSuperclass(), m);
		for (Class i : c.getInterfaces()) {
			if (res == null) res = findPublic(i, m);
		}
		return res;
	}

	/**
	 * A public field as an assignable value; values are cast to the field's (boxed) type.
	 */
	private class FieldValue extends VariableSlot {
		final Field field;
		final Object obj;

		FieldValue(Field field, Object obj) throws IllegalAccessException {
			// The field is read once, here. get returns this value, not a fresh read.
			super(field.getName(), boxed(field.getType()), field.get(obj));
			this.field = field;
			this.obj = obj;
		}

		@Override
		public Object get(CalcEnv env) {
			return value;
		}

		@Override
		public void set(CalcEnv env, Object value) throws CalcException {
			super.set(env, value);
			try {
				// this.value is the value after super.set, not the raw argument.
				// IllegalArgumentException covers, for example, a null written into a primitive
				// field.
				field.set(obj, this.value);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new CalcException(ExprFuncMember.this, "Cannot set field '" + name + "' to " + value, e);
			}
		}
	}

	@Override
	public String toString() {
		return "Member[" + (staticClass != null ? staticClass.getName() : applyTo) + "," + name + "]";
	}
}

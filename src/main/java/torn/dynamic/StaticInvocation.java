package torn.dynamic;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import torn.util.Function;

/**
 *  Dynamic invocation of a specific <i>static method</i>.
 * <p>
 * Instances of this class must be initialized with
 * the declaring class (or its name) and the method name, with the
 * declaring class (or its name), a method name and the method's
 * parameter types, or with a <code>Method</code>.<br>
 * If only a method name is supplied, a search is first performed for
 * an unique static method with that name (at initialization time, the first
 * time an invoke() is performed). Then a <code>DynamicInvocationException</code>
 * is thrown if no such method is found or if there's more than one
 * static method with that name.
 * In order to avoid the cost of searching for methods, using the
 * constructor where a <code>Method</code> is given is a better
 * option.
 *  <p>
 *  <hr>
 *  An example of using this class to invoke a static method, using the
 *  Function invoke() overloads (up to 6 method arguments):
 *  <pre>
 *  ...
 *  // create an invocation instance (method name resolved and checked on first invoke)
 *  Function f = new StaticInvocation(RowIterator.class, "setMaxRowHits", new Class[] { Integer.TYPE });
 *  ...
 *  int maxHits = 10;
 *  f.invoke(new Integer(maxHits));
 *  ...
 *  </pre>
 */
public final class StaticInvocation extends Function {

	private String declaringClassName;
	private Class declaringClass;
	private Class[] argumentTypes; // only used as argument at initialization time
	private String methodName;
	private int paramsCount;

	private Method method;

	private Stub stub;


	private static Method findMethod (Class declaringClass, String methodName) {
		Method[] methods = declaringClass.getDeclaredMethods();
		Method theMethod = null;
		for (int i=methods.length-1;i>=0;i--) {
			final Method ithMethod = methods[i];
			if (Modifier.isStatic(ithMethod.getModifiers())
				&& ithMethod.getName().equals(methodName)) {

				if (theMethod != null)
					throw new DynamicInvocationException("More than one static method named "+methodName+" declared in class "+declaringClass.getName());
				theMethod = ithMethod;
			}
		}

		if (theMethod == null)
			throw new DynamicInvocationException("No static method named "+methodName+" declared in class "+declaringClass.getName());

		return theMethod;
	}

	private static Method findMethod (Class definingClass, String methodName, Class[] argumentTypes) {
		try {
			Method method = definingClass.getMethod(methodName, argumentTypes);

			if (!Modifier.isStatic(method.getModifiers()))
				throw new DynamicInvocationException("Method "+PackageUtils.describeMethod(methodName, argumentTypes)+" is not a static routine as expected");

			return method;
		}
		catch (DynamicInvocationException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new DynamicInvocationException("No method named "+PackageUtils.describeMethod(methodName, argumentTypes)+" found in class "+definingClass.getName());
		}
	}


	public StaticInvocation(String declaringClassName, String methodName) {
		super(0);
		this.declaringClassName = declaringClassName;
		this.methodName = methodName;
	}

	public StaticInvocation(Class declaringClass, String methodName) {
		super(0);
		this.declaringClass = declaringClass;
		this.methodName = methodName;
	}

	/**
		Warning : the name is searched in the class in order to find the appropriate Method
		instance (this happens, and the exceptions are thrown, on the first invocation;
		subsequent invocations use the Method instance that was found). In order to avoid
		this search, using the constructor that just receives a <code>Method</code> is a better
		option.
	*/
	public StaticInvocation(Class declaringClass, String methodName, Class[] argumentTypes) {
		super(0);
		this.declaringClass = declaringClass;
		this.methodName = methodName;
		this.argumentTypes = (argumentTypes == null? new Class[0]: argumentTypes);
	}

	/**
		Warning : the name is searched in the class in order to find the appropriate Method
		instance (this happens, and the exceptions are thrown, on the first invocation;
		subsequent invocations use the Method instance that was found). In order to avoid
		this search, using the constructor that just receives a <code>Method</code> is a better
		option.
	*/
	public StaticInvocation(String declaringClassName, String methodName, Class[] argumentTypes) {
		super(0);
		this.declaringClassName = declaringClassName;
		this.methodName = methodName;
		this.argumentTypes = (argumentTypes == null? new Class[0]: argumentTypes);
	}

	/** This constructor doesn't search for the method in the class. */
	public StaticInvocation(Method method) {
		super(0);
		this.method = method;
		this.paramsCount = method.getParameterTypes().length;
	}


	/**
	 *  Do the real initialization : find the right Method and
	 *  generate the invocation Stub.
	 */
	private void init() {

		// find the method

		if (this.method == null) {

			try { if (this.declaringClass == null) this.declaringClass = Class.forName(this.declaringClassName);}
			catch (ClassNotFoundException ex) {
				throw new DynamicInvocationException("Class declaring the routine to be invoked not found : "+this.declaringClassName);
			}

			if (this.argumentTypes != null) {
				this.method = findMethod(this.declaringClass, this.methodName, this.argumentTypes);
				this.argumentTypes = null;
			}
			else this.method = findMethod(this.declaringClass, this.methodName);
		}

		this.paramsCount = this.method.getParameterTypes().length;

		if (this.paramsCount > 6)
			throw new DynamicInvocationException("Maximum of 6 routine parameters supported");

		this.stub = StubManager.getStub(this.method, 0, null);
		this.declaringClassName = null;
		this.declaringClass = null;
		this.methodName = null;
	}

	// ----------------------------------------------------------
	// Function Interface implementation
	//

	@Override
	public Object invoke() {
		if (this.stub == null) init();

		try { return this.stub.invoke(); }
		catch (StubException ex) { return badArgsCount(0); }
	}

	@Override
	public Object invoke(Object a0) {
		if (this.stub == null) init();

		try { return this.stub.invoke(a0); }
		catch (StubException ex) { return badArgsCount(1); }
	}

	@Override
	public Object invoke(Object a0, Object a1) {
		if (this.stub == null) init();

		try { return this.stub.invoke(a0, a1); }
		catch (StubException ex) { return badArgsCount(2); }
	}

	@Override
	public Object invoke(Object a0, Object a1, Object a2) {
		if (this.stub == null) init();

		try { return this.stub.invoke(a0, a1, a2); }
		catch (StubException ex) { return badArgsCount(3); }
	}

	@Override
	public Object invoke(Object a0, Object a1, Object a2, Object a3) {
		if (this.stub == null) init();

		try { return this.stub.invoke(a0, a1, a2, a3); }
		catch (StubException ex) { return badArgsCount(4); }
	}

	@Override
	public Object invoke(Object a0, Object a1, Object a2, Object a3, Object a4) {
		if (this.stub == null) init();

		try { return this.stub.invoke(a0, a1, a2, a3, a4); }
		catch (StubException ex) { return badArgsCount(5); }
	}
	
	@Override
	public Object invoke(Object a0, Object a1, Object a2, Object a3, Object a4, Object a5) {
		if (this.stub == null) init();

		try { return this.stub.invoke(a0, a1, a2, a3, a4, a5); }
		catch (StubException ex) { return badArgsCount(6); }
	}

	// ----------------------------------------------------------
	// Function optional methods overriding
	//

	@Override
	public int getParameterCount() {
		if (this.stub == null) init();
		return this.paramsCount;
	}

	public Class[] getParameterTypes() {
		if (this.stub == null) init();
		return this.method.getParameterTypes();
	}
}

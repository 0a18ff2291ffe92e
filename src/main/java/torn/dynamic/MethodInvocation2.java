package torn.dynamic;

import java.lang.reflect.Method;

import torn.util.Function;

/**
 *  Dynamic invocation of a specific <i>instance method</i>.
 *  This is a Function that has one additional argument than the method
 *  it represents. The first argument must be an instance of the method's
 *  defining class.
 * <p>
 * Instances of this class must be initialized with
 * the receiver class (or its name) and the method name, with a
 * receiver class, a method name and the method's parameter types,
 * or with a <code>Method</code>.<br>
 * If only a method name is supplied, a search is first performed for
 * an unique method with that name (at initialization time, the first
 * time an invoke() is performed). Then a <code>DynamicInvocationException</code>
 * is thrown if no such method is found or if there's more than one
 * method with that name.
 * In order to avoid the cost of searching for methods, using the
 * constructor where a <code>Method</code> is given is a better
 * option.
 */
public final class MethodInvocation2 extends Function {

	private String definingClassName;
	private Class[] argumentTypes;
	private Class definingClass;
	private String methodName;
	private int paramsCount;

	private Method method;

	private Stub stub = null;


	private static Method findMethod (Class definingClass, String methodName) {

		Method[] methods = PackageUtils.getMethods(definingClass);

		int i = PackageUtils.findLastMethod(methods, methodName);
		if (i == -1)
			throw new DynamicInvocationException("No method named "+methodName+" found in class "+definingClass.getName());
		if (i > 0 && methods[i-1].getName().equals(methodName))
			throw new DynamicInvocationException("More than one method named "+methodName+" found in class "+definingClass.getName());

		return methods[i];
	}

	private static Method findMethod (Class definingClass, String methodName, Class[] argumentTypes) {
		try {
			return definingClass.getMethod(methodName, argumentTypes);
		}
		catch (Exception ex) {
			throw new DynamicInvocationException("No method named "+PackageUtils.describeMethod(methodName, argumentTypes)+" found in class "+definingClass.getName());
		}
	}


	/** Warning : the name is searched in the class in order to find the appropriate Method
		instance (this happens, and the exceptions are thrown, on the first invocation;
		subsequent invocations use the Method instance that was found). In order to avoid
		this search, using the constructor that just receives a <code>Method</code> is a better
		option.
	*/
	public MethodInvocation2(Class definingClass, String methodName) {
		super(0);
		this.definingClass = definingClass;
		this.methodName = methodName;
	}

	/** Warning : the name is searched in the class in order to find the appropriate Method
		instance (this happens, and the exceptions are thrown, on the first invocation;
		subsequent invocations use the Method instance that was found). In order to avoid
		this search, using the constructor that just receives a <code>Method</code> is a better
		option.
	*/
	public MethodInvocation2(String definingClassName, String methodName) {
		super(0);
		this.definingClassName = definingClassName;
		this.methodName = methodName;
	}

	/** This constructor doesn't search for the method in the class. */
	public MethodInvocation2(Method method) {
		super(0);
		this.method = method;
		this.paramsCount = method.getParameterTypes().length + 1;
	}


	/** Warning : the name is searched in the class in order to find the appropriate Method
		instance (this happens, and the exceptions are thrown, on the first invocation;
		subsequent invocations use the Method instance that was found). In order to avoid
		this search, using the constructor that just receives a <code>Method</code> is a better
		option.
	*/
    public MethodInvocation2(Class definingClass, String methodName, Class[] argumentTypes) {
		super(0);
		this.definingClass = definingClass;
		this.methodName = methodName;
		this.argumentTypes = (argumentTypes == null? new Class[0]: argumentTypes);
	}

	/**
	 *  Do the real initialization : find the right Method and
	 *  generate the invocation Stub.
	 */
	private void init() {

		// find the method

		if (this.method == null) {

			try { if (this.definingClass == null) this.definingClass = Class.forName(this.definingClassName);}
			catch (ClassNotFoundException ex) {
				throw new DynamicInvocationException("Class declaring the routine to be invoked not found : "+this.definingClassName);
			}

			if (this.argumentTypes != null) {
				this.method = findMethod(this.definingClass, this.methodName, this.argumentTypes);
				this.argumentTypes = null;
			}
			else this.method = findMethod(this.definingClass, this.methodName);
		}

		this.paramsCount = this.method.getParameterTypes().length + 1;

		if (this.paramsCount > 6)
			throw new DynamicInvocationException("Maximum of 5 method parameters supported");

		this.stub = StubManager.getStub(this.method, 2, null);
		this.methodName = null;
	}

	// ----------------------------------------------------------
	// Function Interface implementation
	//
	@Override
	public Object invoke() {
		return badArgsCount(0);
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
		// the receiver type comes first, then the method's own parameter types
		Class[] types = new Class[this.paramsCount];
		types[0] = this.method.getDeclaringClass();
		if (this.paramsCount > 1) System.arraycopy(this.method.getParameterTypes(), 0, types, 1, this.paramsCount - 1);
		return types;
	}
}

package torn.dynamic;

import java.lang.reflect.Method;

import torn.util.Function;

/**
 *  Dynamic invocation of a specific <i>instance method</i>
 *  on a given invocation target.
 * <p>
 * For an example on how to use this class to invoke a static method
 * (or any method) refer to {@link StaticInvocation StaticInvocation}.
 <p>
 * Instances of this class must be initialized with
 * the invocation target and the method name, with the
 * invocation target, a method name and the method's parameter types,
 * or with the invocation target and a <code>Method</code>.<br>
 * If only a method name is supplied, a search is first performed for
 * an unique method with that name (at initialization time, the first
 * time an invoke() is performed). Then a <code>DynamicInvocationException</code>
 * is thrown if no such method is found or if there's more than one
 * method with that name.
 * In order to avoid the cost of searching for methods, using the
 * constructor where a <code>Method</code> is given is a better
 * option.
 */
public final class MethodInvocation extends Function {

	private Object invocationTarget;
	private String methodName;
    private Class[] argumentTypes; // only used as argument at initialization time
	private int paramsCount;

	private Method method;

	private Stub stub = null;

	private static Method findMethod (Object invocationTarget, String methodName) {

		Method[] methods = PackageUtils.getMethods(invocationTarget.getClass());

		int i = PackageUtils.findLastMethod(methods, methodName);
		if (i == -1)
			throw new DynamicInvocationException("No method named "+methodName+" found in class "+invocationTarget.getClass().getName());
		if (i > 0 && methods[i-1].getName().equals(methodName))
			throw new DynamicInvocationException("More than one method named "+methodName+" found in class "+invocationTarget.getClass().getName());

		return methods[i];
	}

	private static Method findMethod (Object invocationTarget, String methodName, Class[] argumentTypes) {
		try {
			return invocationTarget.getClass().getMethod(methodName, argumentTypes);
		}
		catch (Exception ex) {
			throw new DynamicInvocationException("No method named "+PackageUtils.describeMethod(methodName, argumentTypes)+" found in class "+invocationTarget.getClass().getName());
		}
	}

	/** Warning : the name is searched in the class in order to find the appropriate Method
		instance (this happens, and the exceptions are thrown, on the first invocation;
		subsequent invocations use the Method instance that was found). It could frequently be a
		better solution to use the constructor that just receives a <code>Method</code>
	*/
	public MethodInvocation(Object invocationTarget, String methodName) {
		super(0);
		this.invocationTarget = invocationTarget;
		this.methodName = methodName;
	}

	/** Warning : the name is searched in the class in order to find the appropriate Method
		instance (this happens, and the exceptions are thrown, on the first invocation;
		subsequent invocations use the Method instance that was found). It could frequently be a
		better solution to use the constructor that just receives a <code>Method</code>
	*/
    public MethodInvocation(Object invocationTarget, String methodName, Class[] argumentTypes) {
		super(0);
		this.invocationTarget = invocationTarget;
		this.methodName = methodName;
		this.argumentTypes = (argumentTypes == null? new Class[0]: argumentTypes);
	}

	/** This constructor doesn't search for the method in the class. */
	public MethodInvocation(Object invocationTarget, Method method) {
		super(0);
		this.method = method;
		this.invocationTarget = invocationTarget;
		this.paramsCount = method.getParameterTypes().length;
	}

	/**
	 *  Do the real initialization : find the right Method and
	 *  generate the invocation Stub.
	 */
	private void init() {

		if (this.method == null) {
			if (this.argumentTypes != null) {
				this.method = findMethod(this.invocationTarget, this.methodName, this.argumentTypes);
				this.argumentTypes = null;
			}
			else this.method = findMethod(this.invocationTarget, this.methodName);
		}

		this.paramsCount = this.method.getParameterTypes().length;

		if (this.paramsCount > 6)
			throw new DynamicInvocationException("Maximum of 6 method parameters supported");

		this.stub = StubManager.getStub(this.method, 1, this.invocationTarget);
		this.methodName = null;
		this.invocationTarget = null;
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

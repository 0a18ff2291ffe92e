/*
 * Generates one class per distinct invocation and mode pair and hands back a new instance of it as
 * a Stub. getStub maps the pair to a class name through a cache, puts the name, invocation and
 * mode in static fields, then asks one shared loader for that name. The loader's findClass reads
 * those fields to emit and define the bytecode. Because of this hand-off, getStub is synchronized
 * and clears the name and invocation afterward.
 */
package torn.dynamic;

import java.lang.reflect.AccessibleObject;
import java.security.ProtectionDomain;
import java.util.HashMap;

final class StubManager {

	/**
	 * Numeric suffix for the next generated class name; starts at 1 and grows by one per new pair.
	 */
	private static int stubCounter = 1;
	/**
	 * Maps a StubDescriptor to its generated class name; entries are never removed.
	 */
	private static final HashMap stubClassCache;
	static {
		stubClassCache = new HashMap();
	}
    /** Stub parameters passed to the stub loader by getStub() */
    private static String stubClassName;
    private static AccessibleObject stubInvocation;
	private static int stubMode;

	/** ClassLoader that defines the generated Stub classes.
	 */
	static final class StubLoader extends ClassLoader {

		final ProtectionDomain protectionDomain;
		final ByteArray classCode = new ByteArray(768);
		StubLoader(ClassLoader parent, ProtectionDomain protectionDomain) {
			super(parent);
			this.protectionDomain = protectionDomain;
		}
		@Override
		protected Class findClass(final String className) throws ClassNotFoundException {
			// Reached only for names the parent cannot load; loadClass checks already-defined
			// classes first, so each name is generated once.
			if (className.startsWith("torn.dynamic.Stub$")) {
                classCode.clear();
                StubCompiler.emitStubCode(classCode, stubClassName, stubInvocation, stubMode);
				Class clazz = defineClass(stubClassName, classCode.bytes(), 0, classCode.length(), this.protectionDomain);
				return clazz;
			}
			throw new ClassNotFoundException();
		}
	}

	/* ClassLoader all Stubs are defined in.
	 */
	private static final ClassLoader stubLoader = new StubLoader(StubManager.class.getClassLoader(), StubManager.class.getProtectionDomain());

	/** <invocation>'s can be used as keys (pointer identity used
	 *  for equality comparison).
	 */
	static final class StubDescriptor {
		final AccessibleObject invocation;
		final int mode;
		public StubDescriptor(AccessibleObject invocation, int mode) {
			this.invocation = invocation;
			this.mode = mode;
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof StubDescriptor)) return false;
			StubDescriptor d = (StubDescriptor)o;
			return this.invocation == d.invocation && this.mode == d.mode;
		}
		@Override
		public int hashCode() {
			// Equal descriptors share one invocation reference, so their hashes match.
			return this.invocation.hashCode() ^ this.mode;
		}
	}

	private static String getStubClassName (AccessibleObject invocation, int mode) {

		String stubClassName;
		
		StubDescriptor stubDescriptor = new StubDescriptor(invocation, mode);
		stubClassName = (String)stubClassCache.get(stubDescriptor);
		if (stubClassName == null) {
			// The first pair gets Stub$1 and the next new pair gets Stub$2; a repeated pair reuses
			// its cached name.
			stubClassName = "torn.dynamic.Stub$" + stubCounter++;
			stubClassCache.put(stubDescriptor, stubClassName);
		}

		return stubClassName;
	}

	/**
	 *  Creates (and loads) a stub for the given invocation.
	 */
	synchronized static Stub getStub (AccessibleObject invocation, int mode, Object invocationTarget) {

		// the stub parameters reach the class loader through static fields

		stubClassName = getStubClassName(invocation, mode);
        stubInvocation = invocation;
		stubMode = mode;

		try {
			Class stubClass = stubLoader.loadClass(stubClassName);
			Stub stub = (Stub)stubClass.newInstance();

			// Only mode 1 stubs are bound to invocationTarget.
			if (mode == 1) {
				stub.setTarget(invocationTarget);
			}
			return stub;
		}
		catch (Exception ex) {
			// Wraps any failure, including a ClassCastException if the generated class is not a
			// Stub.
			throw new DynamicInvocationException("Stub creation failed : "+ex.getMessage(), ex);
		}
		finally {
			// allow gc
			stubClassName = null;
			stubInvocation = null;
		}
	}
}

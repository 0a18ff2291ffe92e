package torn.dynamic;

/**
 *  Base class of the stub classes generated at runtime.
 *  Every operation a generated stub doesn't override
 *  throws a <code>StubException</code>.
 */
public abstract class Stub {

	public void setTarget(Object target) {
		throw new StubException();
	}

	public Object invoke() {
		throw new StubException();
	}

	public Object invoke(Object a0) {
		throw new StubException();
	}

	public Object invoke(Object a0, Object a1) {
		throw new StubException();
	}

	public Object invoke(Object a0, Object a1, Object a2) {
		throw new StubException();
	}

	public Object invoke(Object a0, Object a1, Object a2, Object a3) {
		throw new StubException();
	}

	public Object invoke(Object a0, Object a1, Object a2, Object a3, Object a4) {
		throw new StubException();
	}

	public Object invoke(Object a0, Object a1, Object a2, Object a3, Object a4, Object a5) {
		throw new StubException();
	}
}

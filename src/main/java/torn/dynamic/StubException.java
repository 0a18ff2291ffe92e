package torn.dynamic;

/**
 *  This exception is thrown by the Stub operations
 *  that a generated stub doesn't support.
 */

class StubException extends DynamicInvocationException {
    public StubException() { super(); }
    public StubException(String msg) { super(msg); }
}

package torn.util;

/**
 * A function of up to six arguments. Subclasses override the <code>invoke</code>
 * methods they support; the others report a wrong number of arguments.
 */
public abstract class Function {

    private final int parameterCount;

    protected Function(int parameterCount) {
        this.parameterCount = parameterCount;
    }

    /**
     * @return the number of arguments the function takes
     */
    public int getParameterCount() {
        return parameterCount;
    }

    public Object invoke() {
        return badArgsCount(0);
    }

    public Object invoke(Object arg0) {
        return badArgsCount(1);
    }

    public Object invoke(Object arg0, Object arg1) {
        return badArgsCount(2);
    }

    public Object invoke(Object arg0, Object arg1, Object arg2) {
        return badArgsCount(3);
    }

    public Object invoke(Object arg0, Object arg1, Object arg2, Object arg3) {
        return badArgsCount(4);
    }

    public Object invoke(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        return badArgsCount(5);
    }

    public Object invoke(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return badArgsCount(6);
    }

    /**
     * Invokes the function with the arguments held in an array.
     */
    public Object apply(Object[] args) {
        switch (args == null ? 0 : args.length) {
            case 0: return invoke();
            case 1: return invoke(args[0]);
            case 2: return invoke(args[0], args[1]);
            case 3: return invoke(args[0], args[1], args[2]);
            case 4: return invoke(args[0], args[1], args[2], args[3]);
            case 5: return invoke(args[0], args[1], args[2], args[3], args[4]);
            case 6: return invoke(args[0], args[1], args[2], args[3], args[4], args[5]);
            default: return badArgsCount(args.length);
        }
    }

    protected Object badArgsCount(int count) {
        throw new IllegalArgumentException("Function invoked with " + count + " arguments");
    }
}

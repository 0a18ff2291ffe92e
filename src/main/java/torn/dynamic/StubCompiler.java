package torn.dynamic;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This is the code generator that produces the class file bytes used by the runtime stubs. This code groks the
 * internal structure of class files.
 */
final class StubCompiler
{
    static final int STUB_STATIC = 0;
    static final int STUB_DYNAMIC = 1;
    static final int STUB_DYNAMIC_TARGET = 2;
    static final int STUB_CONSTRUCTOR = 3;

    private static final Class OBJECT_CLASS = Object.class;
    private static final Class STRING_CLASS = String.class;

    private static final int opc_aconst_null = 0x01;
    private static final int opc_iconst_0 = 0x03;
    private static final int opc_bipush = 0x10;
    private static final int opc_sipush = 0x11;
    private static final int opc_ldc = 0x12;
    private static final int opc_ldc_w = 0x13;
    private static final int opc_ldc2_w = 0x14;
    private static final int opc_aaload = 0x32;
    private static final int opc_aastore = 0x53;
    private static final int opc_dup = 0x59;
    private static final int opc_getfield = 0xb4;
    private static final int opc_putfield = 0xb5;
    private static final int field_put = 1;
    private static final int field_static = -2;
    private static final int opc_invokevirtual = 0xb6;
    private static final int opc_invokespecial = 0xb7;
    private static final int opc_invokestatic = 0xb8;
    private static final int opc_invokeinterface = 0xb9;
    private static final int opc_new = 0xbb;
    private static final int opc_aload = 0x19;
    private static final int opc_astore = 0x3a;
    private static final int opc_aload_0 = 0x2a;
    private static final int opc_aload_1 = 0x2b;
    private static final int opc_areturn = 0xb0;
    private static final int opc_return = 0xb1;
    private static final int opc_checkcast = 0xc0;

    /**
     * These values do double duty: kind + 4 indexes the nine-slot tables (kind_i gives 0, kind_a
     * gives 4), and opc_astore or opc_aload plus the kind gives the typed store or load opcode.
     */
    private static final int kind_i = -4;
    private static final int kind_l = -3;
    private static final int kind_f = -2;
    private static final int kind_d = -1;
    private static final int kind_a = 0;
    private static final int kind_b = 1;
    private static final int kind_c = 2;
    private static final int kind_s = 3;
    private static final int kind_z = 4;

    private static final short CONSTANT_UTF8 = 1;
    private static final short CONSTANT_UNICODE = 2;
    private static final short CONSTANT_INTEGER = 3;
    private static final short CONSTANT_FLOAT = 4;
    private static final short CONSTANT_LONG = 5;
    private static final short CONSTANT_DOUBLE = 6;
    private static final short CONSTANT_CLASS = 7;
    private static final short CONSTANT_STRING = 8;
    private static final short CONSTANT_FIELD = 9;
    private static final short CONSTANT_METHOD = 10;
    private static final short CONSTANT_INTERFACEMETHOD = 11;
    private static final short CONSTANT_NAMEANDTYPE = 12;

    private static final short ACC_PUBLIC = 0x0001;
    private static final short ACC_PRIVATE = 0x0002;
    private static final short ACC_FINAL = 0x0010;
    private static final short ACC_SUPER = 0x0020;
    private static final short ACC_INTERFACE = 0x0200;

    private static final int JAVA_MAGIC = 0xcafebabe;
    private static final short JAVA_MAJOR_VERSION = 45;
    private static final short JAVA_MINOR_VERSION = 3;

    // Constant-pool indexes for golden-copy of stub-class (i.e. for c.p. entries the don't change).
    private static final int	CP_SUPERCLASS_NAME			= 1;
    private static final int	CP_SUPERCLASS					= 2;
    private static final int	CP_GENERATED_CLASS			= 3;
    private static final int	CP_TARGET_CLASS				= 4;
    private static final int	CP_TARGET_STRING				= 5;
    private static final int	CP_INVOKE_STRING				= 6;
    private static final int	CP_INIT_STRING					= 7;
    private static final int CP_VOID_DESCRIPTOR_STRING = 8;
    private static final int	CP_CODE_STRING					= 9;
    private static final int	CP_CONSTRUCTOR_SIGNATURE	= 10;
    private static final int	CP_SUPERCLASS_CONSTRUCTOR	= 11;
    private static final int	CP_TARGET_METHOD_NAME_AND_TYPE	= 12;

    /**
     * #13 to #19 depend on the target and are written per stub, right after the fixed copy.
     */
    private static final int	CP_INVOKE_SIGNATURE				= 13;
    private static final int	CP_TARGET_METHOD_SIGNATURE		= 14;
    private static final int CP_TARGET_CLASS_DESCRIPTOR = 15;

    private static final int CP_GENERATED_CLASS_NAME = 16;
    private static final int CP_TARGET_CLASS_NAME = 17;
    private static final int CP_TARGET_METHOD_NAME = 18;
    private static final int CP_TARGET_METHOD = 19;
    /**
     * #20 to #23 exist only for STUB_DYNAMIC and follow #19 directly.
     */
    private static final int CP_SET_TARGET_STRING = 20;
    private static final int CP_SET_TARGET_SIGNATURE = 21;
    private static final int CP_TARGET_FIELD_NAME_AND_TYPE = 22;
    private static final int CP_TARGET_FIELD = 23;

    /**
     * Magic, then minor and major version, big-endian. Version 45.3 needs no stack-map attributes,
     * and this code has no branches anyway.
     */
    private static final byte header[] =
    {
        (byte)(JAVA_MAGIC >>> 24 & 0xff),
        (byte)(JAVA_MAGIC >>> 16 & 0xff),
        (byte)(JAVA_MAGIC >>> 8 & 0xff),
        (byte)(JAVA_MAGIC >>> 0 & 0xff),
        (byte)(JAVA_MINOR_VERSION >>> 8 & 0xff),
        (byte)(JAVA_MINOR_VERSION >>> 0 & 0xff),
        (byte)(JAVA_MAJOR_VERSION >>> 8 & 0xff),
        (byte)(JAVA_MAJOR_VERSION >>> 0 & 0xff)
    };

    /**
     * Access flags, this_class #3, super_class #2, and an interface count of 0.
     */
    private static final byte[]	classinfo =
    {
        (byte)((ACC_PUBLIC | ACC_SUPER | ACC_FINAL) >>> 8 & 0xff),
        (byte)((ACC_PUBLIC | ACC_SUPER | ACC_FINAL) >>> 0 & 0xff),
        0,
        CP_GENERATED_CLASS,
        0,
        CP_SUPERCLASS,
        0,
        0
    };

    /**
     * One private field named "target" (#5), typed by the target class descriptor (#15), with no
     * attributes.
     */
    private static final byte[] fields_target =
    {
        0,
        1,
        (byte) (ACC_PRIVATE >>> 8 & 0xff),
        (byte) (ACC_PRIVATE >>> 0 & 0xff),
        0,
        CP_TARGET_STRING,
        0,
        CP_TARGET_CLASS_DESCRIPTOR,
        0,
        0
    };

    private static final byte[] fields_none =
    {
        0,
        0
    };

    /**
     * Attribute length 17 = 12 + 5 code bytes; stack and locals of 1 each hold only 'this'.
     */
    private static final byte constructor[] =
	{
        (byte)((ACC_PUBLIC) >>> 8 & 0xff),
        (byte)((ACC_PUBLIC) >>> 0 & 0xff),
        0,
        CP_INIT_STRING,
        0,
        CP_VOID_DESCRIPTOR_STRING,
        0,
        1,

        // One attribute: code.
        0,
        CP_CODE_STRING,
        0,
        0,
        0,
        17,	// Attribute length is 12 + the number of bytes in the code.

        // Now comes the code-attribute.
        0,
        1,	// Max stack depth.
        0,
        1, // Max locals.
        0,
        0,
        0,
        5, // Code length.

        // The code...
        opc_aload_0,			// push this
        (byte) opc_invokespecial,
        0,								// Index hi.
        CP_SUPERCLASS_CONSTRUCTOR,		// Index lo.
										// Note that this code snippet is fixed: There are no args to pass to the default constructor.
        (byte) opc_return,						// void return.
        0,      						// Code exception table length.
        0,
        0,		        				// Code attributes count.
        0
    };

    /**
     * Length 21 = 12 + 9 code bytes. The argument is cast to the target class because the field
     * has that type, so a wrong object makes setTarget throw.
     */
    private static final byte[]	setTarget_method =
    {
        (byte)((ACC_PUBLIC) >>> 8 & 0xff),
        (byte)((ACC_PUBLIC) >>> 0 & 0xff),
        0,
        CP_SET_TARGET_STRING,
        0,
        CP_SET_TARGET_SIGNATURE,
        0,
        1,

        // One attribute: code.
        0,
        CP_CODE_STRING,
        0, 
        0,
        0,
        21, // Attribute length is 12 + the number of bytes in the code.

        // Now comes the code-attribute.
        0,
        2,  // Max stackDepth.
        0,
        2,  // Max locals.
        0,
        0,
        0,
        9,  // Code length.

        // The code...
        opc_aload_0,
        opc_aload_1,
        (byte) opc_checkcast,
        0,  // Index hi.
        CP_TARGET_CLASS,
        (byte) opc_putfield,
        0,  // Index hi.
        CP_TARGET_FIELD,
        (byte) opc_return,  
        0,  // Code exception table length.
        0,
        0,  // Code attributes count.
        0
    };

    /**
     * Patches and returns the one shared static header, so it must be written out before the next
     * call. Only the low bytes are set, so the code must stay under 244 bytes and the counts under
     * 256; the six-argument limit keeps them far below that.
     */
    private static byte[]	invoke_methodHeader (int code_length, int arg_count)
    {
		// The 12 covers max stack (2), max locals (2), code length (4), exception table length (2)
		// and attribute count (2).
		invoke_methodHeader[13] = (byte) (code_length + 12);
		// Two slots per argument covers long and double, plus room for the target or the new/dup
		// pair and the boxing sequence; 3 arguments give a max stack of 10.
		invoke_methodHeader[15] = (byte) (2 * arg_count + 4);
		// Slot 0 is 'this', then one slot per argument, then two spare slots for the primitive
		// parked by convertFromPrimitive; 3 arguments give 6 locals.
		invoke_methodHeader[17] = (byte) (arg_count + 3);
		invoke_methodHeader[21] = (byte) (code_length);

        return invoke_methodHeader;
    }

	private static final byte invoke_methodHeader[] =
	{
        // The method.
        (byte) (ACC_PUBLIC >>> 8 & 0xff),
        (byte) (ACC_PUBLIC >>> 0 & 0xff),
        0,
        CP_INVOKE_STRING,
        0,
        CP_INVOKE_SIGNATURE,
        0,
        1,

        // One attribute: code.
        0,
        CP_CODE_STRING,
        0,
        0,
        0,
        12, // Attribute length is 12 + the number of bytes in the code.

        // Now comes the code-attribute.
        0,
        0,  // Max stack depth, filled in by invoke_methodHeader().
        0,
        0,  // Max locals, filled in by invoke_methodHeader().
        0,
        0,
        0,
        0,  // Code length, filled in by invoke_methodHeader().
    };

	private static final byte invoke_methodFooter[] =
    {
        0,	// Code exception table length.
        0,
        0,	// Code attributes count.
        0
    };

    private static final byte attributes[] =
    {
        0,
        0		// class's attribute count: none.
    };

    // The following arrays are for the primitive-conversion helper code.
    private static final boolean	typeMap[] = new boolean[9];
    /**
     * Base pool index of each kind's nine-entry conversion group, valid only for kinds marked in
     * typeMap.
     */
    private static final int		cpoolWrapperIndex[] = new int[9];

    /**
     * Each row is a complete UTF8 entry (tag, two length bytes, characters), indexed by kind + 4;
     * row 4 (kind_a) is never used.
     */
    private static final byte wrapperClass[][] =
    {
        // Wrapper classes run from kind_i to kind_z.
        {CONSTANT_UTF8, 0, 17, 'j','a','v','a','/','l','a','n','g','/','I','n','t','e','g','e','r'},
        {CONSTANT_UTF8, 0, 14, 'j','a','v','a','/','l','a','n','g','/','L','o','n','g'},
        {CONSTANT_UTF8, 0, 15, 'j','a','v','a','/','l','a','n','g','/','F','l','o','a','t'},
        {CONSTANT_UTF8, 0, 16, 'j','a','v','a','/','l','a','n','g','/','D','o','u','b','l','e'},
            null,
        {CONSTANT_UTF8, 0, 14, 'j','a','v','a','/','l','a','n','g','/','B','y','t','e'},
        {CONSTANT_UTF8, 0, 19, 'j','a','v','a','/','l','a','n','g','/','C','h','a','r','a','c','t','e','r'},
        {CONSTANT_UTF8, 0, 15, 'j','a','v','a','/','l','a','n','g','/','S','h','o','r','t'},
        {CONSTANT_UTF8, 0, 17, 'j','a','v','a','/','l','a','n','g','/','B','o','o','l','e','a','n'}
    };

    private static final byte conversionMethod[][] =
    {
        // Wrapper classes run from kind_i to kind_z.
        {CONSTANT_UTF8, 0, 8,  'i','n','t','V','a','l','u','e'},
        {CONSTANT_UTF8, 0, 9,  'l','o','n','g','V','a','l','u','e'},
        {CONSTANT_UTF8, 0, 10, 'f','l','o','a','t','V','a','l','u','e'},
        {CONSTANT_UTF8, 0, 11, 'd','o','u','b','l','e','V','a','l','u','e'},
        null,
        {CONSTANT_UTF8, 0, 9,  'b','y','t','e','V','a','l','u','e'},
        {CONSTANT_UTF8, 0, 9,  'c','h','a','r','V','a','l','u','e'},
        {CONSTANT_UTF8, 0, 10, 's','h','o','r','t','V','a','l','u','e'},
        {CONSTANT_UTF8, 0, 12, 'b','o','o','l','e','a','n','V','a','l','u','e'}
    };

    private static final byte conversionMethodSignature[][] =
    {
        // Wrapper classes run from kind_i to kind_z.
        {CONSTANT_UTF8, 0, 3, '(',')','I'},
        {CONSTANT_UTF8, 0, 3, '(',')','J'},
        {CONSTANT_UTF8, 0, 3, '(',')','F'},
        {CONSTANT_UTF8, 0, 3, '(',')','D'},
        null,
        {CONSTANT_UTF8, 0, 3, '(',')','B'},
        {CONSTANT_UTF8, 0, 3, '(',')','C'},
        {CONSTANT_UTF8, 0, 3, '(',')','S'},
        {CONSTANT_UTF8, 0, 3, '(',')','Z'}
    };

    private static final byte wrapperConstructorDescriptor[][] =
    {   // Wrapper classes run from kind_i to kind_z.
        {CONSTANT_UTF8, 0, 4, '(','I',')','V'},
        {CONSTANT_UTF8, 0, 4, '(','J',')','V'},
        {CONSTANT_UTF8, 0, 4, '(','F',')','V'},
        {CONSTANT_UTF8, 0, 4, '(','D',')','V'},
        null,
        {CONSTANT_UTF8, 0, 4, '(','B',')','V'},
        {CONSTANT_UTF8, 0, 4, '(','C',')','V'},
        {CONSTANT_UTF8, 0, 4, '(','S',')','V'},
        {CONSTANT_UTF8, 0, 4, '(','Z',')','V'}
    };

    private static Class[]	_castedClasses;
    private static int		_castedClassInfoPoolIndex;

    /** Convert the wrapper object on top of the stack into the primitive it holds. For example,
      * java.lang.Integer -> int, java.lang.Float -> float, etc.
      *
      * Stack upon entry: The reference to convert.
      *
      * Stack upon exit: The primitive value.
      */
    private static void convertToPrimitive (ByteArray code, int vrt_kind)
    {
        // The group for a kind starts at the wrapper's UTF8 name: +1 is its class entry, +5 the
        // xxxValue() method. A null argument fails here at run time, and a different wrapper class
        // makes the checkcast throw.
        int cpool_index = cpoolWrapperIndex[vrt_kind + 4];

        // Prepare an appropriate reference-type for the invoke to follow.
        code.write(opc_checkcast);
        code.write(0);
        code.write(cpool_index + 1);

        // Retrieve the primitive value.
        code.write(opc_invokevirtual);
        code.write(0);
        code.write(cpool_index + 5);
    }

    /** Box the primitive return value of the invoked method into its wrapper object, for return from the stub.
      *
      * Stack upon entry: The primitive value.
      *
      * Stack upon exit: Primitive value is removed. A reference to the wrapper object takes its place.
      */
    private static void convertFromPrimitive (ByteArray code, int vrt_kind, int args_length)
    {
        int cpool_index = cpoolWrapperIndex[vrt_kind + 4];

        // Byte, char, short and boolean values are stored and loaded as ints.
        if (vrt_kind > kind_a)
            vrt_kind = kind_i;

        // Store the primitive...
        code.write(opc_astore + vrt_kind);
        // Slot args_length + 1 is past 'this' (slot 0) and the arguments, so it is free for the
        // primitive. A long or double also takes the next slot, which max locals (arg_count + 3)
        // allows for.
        code.write(args_length + 1);

        // Now, construct the wrapper and use a copy of the primitive as its ctor argument.
        code.write(opc_new);
        code.write(0);
        code.write(cpool_index + 1);

        code.write(opc_dup);

        code.write(opc_aload + vrt_kind);
        code.write(args_length + 1);

        code.write(opc_invokespecial);
        code.write(0);
        // +8 is the wrapper's constructor, which takes the matching primitive (for int, (I)V).
        code.write(cpool_index + 8);
    }

    /** Cast the value on the top of the stack to the given type's class.
      *
      * Stack upon entry: The reference to cast
      *
      * Stack upon exit: The casted reference.
      */
    private static void castTo (ByteArray code, Class arg)
    {
        // The +1 skips the class-name UTF8 to reach the CLASS entry, as laid out by
        // addCpoolEntriesForClassCast.
        int cpool_index = getCastedClassInfoPoolIndex(arg);

        code.write(opc_checkcast);
        code.write(0);
        code.write(cpool_index + 1);
    }

    /** Create the code of a stub's invoke() method.
      *
      * The method returns an Object (maybe a primitive wrapper).
      */
    private static ByteArray createInvokeMethodCode (int mode, Class[] argClasses, Class retType, boolean isInterfaceMethod)
    {
        ByteArray code = new ByteArray(80);

        // Push the stub's target object.
        switch (mode)
        {
            case STUB_STATIC:

                // Don't push anything.
                break;

            case STUB_DYNAMIC:

                code.write(opc_aload_0);

                code.write(opc_getfield);
                code.write(0);
                code.write(CP_TARGET_FIELD);
                break;

            case STUB_DYNAMIC_TARGET:

                code.write(opc_aload_1);

                code.write(opc_checkcast);
                code.write(0);
                code.write(CP_TARGET_CLASS);
                break;

            case STUB_CONSTRUCTOR:

                code.write(opc_new);
                code.write(0);
                code.write(CP_TARGET_CLASS);

                // invokespecial <init> consumes one copy, and the other stays on the stack as the
                // result.
                code.write(opc_dup);
                break;
        }

        // Push the arguments, casting or unboxing them to the target's parameter types if necessary.
        int arg_local = (mode == STUB_DYNAMIC_TARGET ? 2 : 1);

        // Arguments arrive in invoke() as Object locals and are loaded in order, then cast or
        // unboxed, so the stack matches the target's parameter list.
        for (int arg = 0; arg < argClasses.length; arg++, arg_local++)
        {
            // Locals 1 to 3 have one-byte aload_n forms (0x2a + n); later locals need aload with
            // an index byte.
            if (arg_local <= 3)
                code.write(opc_aload_0 + arg_local);	// aload_1, aload_2, aload_3
            else
            {
                code.write(opc_aload);
                code.write(arg_local);
            }

            Class argClass = argClasses[arg];

            // Object parameters need no cast because invoke() receives everything as Object.
            if (argClass != OBJECT_CLASS)
            {
                int arg_kind = getKind(argClass);

                if (arg_kind == kind_a)
                    castTo(code, argClass);
                else
                    convertToPrimitive(code, arg_kind);
            }
        }

        // Invoke the actual method.
        if (mode == STUB_CONSTRUCTOR)
        {
            code.write(opc_invokespecial);
            code.write(0);
            code.write(CP_TARGET_METHOD);

            // The object we ran this all on is already on the stack, so return it.
            code.write(opc_areturn);
        }
        else
        {
            if (mode == STUB_STATIC)
            {
                code.write(opc_invokestatic);
                code.write(0);
                code.write(CP_TARGET_METHOD);
            }
            else
            {
                if (isInterfaceMethod)
                {
                    // Count the argument slots, including the 'this' argument; long and double take two slots each.
                    int arg_slots = argClasses.length + 1;
                    for (int a = 0; a < argClasses.length; a++)
                        if (argClasses[a] == long.class || argClasses[a] == double.class)
                            arg_slots++;
                    code.write(opc_invokeinterface);
                    code.write(0);
                    code.write(CP_TARGET_METHOD);
                    code.write(arg_slots);
                    code.write(0);
                }
                else
                {
                    code.write(opc_invokevirtual);
                    code.write(0);
                    code.write(CP_TARGET_METHOD);
                }
            }

            // Return the value as is (for reference-values), as null (for void)
            // or boxed into its primitive wrapper-type equivalent (for primitive values).
            if (retType == void.class)
            {
                // A void target still needs a value for invoke() to return, so null is returned.
                code.write(opc_aconst_null);
                code.write(opc_areturn);
            }
            else
            {
                int ret_kind = getKind(retType);

                if (ret_kind == kind_a)
                    code.write(opc_areturn);
                else
                {
                    // argClasses.length is one less than invoke()'s parameter count in
                    // STUB_DYNAMIC_TARGET, so the parked value lands on the last argument's slot,
                    // which is no longer needed by then.
                    convertFromPrimitive(code, ret_kind, argClasses.length);

                    code.write(opc_areturn);
                }
            }
        }

        return code;
    }

    /** Get the ConstantPool index for the given casted reference-type.
     */
    private static int getCastedClassInfoPoolIndex (Class clazz)
    {
        // Every reference parameter other than Object was registered by checkArgsNeededToBeCast,
        // so a miss means the class was not part of this stub.
        if (_castedClasses != null)
            for (int key_index = 0; key_index < _castedClasses.length; key_index++)
                if (_castedClasses[key_index] == clazz)
                    return _castedClassInfoPoolIndex + 2 * key_index;

        throw new IllegalArgumentException();
    }

    /**
     * The entry at each position is pool index #1, #2 and so on in order. #3 and #12 point forward
     * to #14, #16 and #18, which the constant pool allows.
     */
    private static final byte std_cpoolEntries[] =
    {
        // #1:  The name of our superclass.
            // ----
        CONSTANT_UTF8,
        0,
        17,
        't','o','r','n','/','d','y','n','a','m','i','c','/','S','t','u','b',

        // #2:  The superclass itself.
            // ----
        CONSTANT_CLASS,
        0,
        CP_SUPERCLASS_NAME,

        // #3:  The generated class.
            // ----
        CONSTANT_CLASS,
        0,
        CP_GENERATED_CLASS_NAME,

        // #4:  The target Class.
            // -----

        CONSTANT_CLASS,
        0,
        CP_TARGET_CLASS_NAME,

        // #5: "target"
            // ----
        CONSTANT_UTF8,
        0,  // Strlen hi.
        6,  // Strlen lo.
        't', 'a', 'r', 'g', 'e', 't',

        // #6: "invoke"
            // ----
        CONSTANT_UTF8,
        0,
        6,
        'i', 'n', 'v', 'o', 'k', 'e',

        // #7: "<init>"
            // ----
        CONSTANT_UTF8,
        0,
        6,
        '<', 'i', 'n', 'i', 't', '>',

        // #8: "()V"
            // ----
        CONSTANT_UTF8,
        0,
        3,
        '(', ')', 'V',

        // #9: "Code"
            // ----
        CONSTANT_UTF8,
        0,
        4,
        'C', 'o', 'd', 'e',

        // #10: Name and type of our supertype's constructor.
            // ----
        CONSTANT_NAMEANDTYPE,
        0,
        CP_INIT_STRING,
        0,
        CP_VOID_DESCRIPTOR_STRING,

        // #11: Our supertype's constructor.
            // ----
        CONSTANT_METHOD,
        0,
        CP_SUPERCLASS,
        0,
        CP_CONSTRUCTOR_SIGNATURE,

        // #12: Name and type of the target's method.
            // ----
        CONSTANT_NAMEANDTYPE,
        0,
        CP_TARGET_METHOD_NAME,
        0,
        CP_TARGET_METHOD_SIGNATURE,
    };

    /**
     * Written only for STUB_DYNAMIC, directly after #19, so these hard-coded numbers match their
     * positions.
     */
    private static final byte target_cpoolEntries[] =
    {
        // #20: set target method name.
        CONSTANT_UTF8,
        0,
        9,
        's', 'e', 't', 'T', 'a', 'r', 'g', 'e', 't',
        
        // #21: set target method signature.
        CONSTANT_UTF8,
        0,
        21,
        '(', 'L', 'j', 'a', 'v', 'a', '/', 'l', 'a', 'n', 'g', '/', 'O', 'b', 'j', 'e', 'c', 't', ';', ')', 'V',
            
        // #22: name and type of the target field.
        CONSTANT_NAMEANDTYPE,
        0,
        CP_TARGET_STRING,
        0,
        CP_TARGET_CLASS_DESCRIPTOR,

        // #23: The target-object's field
        CONSTANT_FIELD,
        0,
        CP_GENERATED_CLASS,
        0,
        CP_TARGET_FIELD_NAME_AND_TYPE
    };

    /**
     * Shared buffer: bytes 1 and 3 stay 0, so every index must be below 256, and the array must be
     * written out before the next helper call.
     */
    private static final byte[] entry = new byte[5];

    private static byte[] nameAndTypeEntry (int name_index, int type_index)
    {
        entry[0] = CONSTANT_NAMEANDTYPE;
        entry[2] = (byte) name_index;
        entry[4] = (byte) type_index;
        return entry;
    }

    private static byte[] methodEntry (int clazz_index, int nameAndType_index)
    {
        entry[0] = CONSTANT_METHOD;
        entry[2] = (byte) clazz_index;
        entry[4] = (byte) nameAndType_index;
        return entry;
    }

    private static byte[] interfaceMethodEntry (int clazz_index, int nameAndType_index)
    {
        entry[0] = CONSTANT_INTERFACEMETHOD;
        entry[2] = (byte) clazz_index;
        entry[4] = (byte) nameAndType_index;
        return entry;
    }

    /**
     * Shared like entry, with the same limits: index below 256, written out at once.
     */
    private static final byte[] class_entry = {CONSTANT_CLASS, 0, 0};

    private static byte[] classEntry (int name_index)
    {
        class_entry[2] = (byte) name_index;
        return class_entry;
    }

    private static byte[] utf8Entry (String strval)
    {
		byte[] bytes = utf8Entry_fast(strval, false);

		return (bytes != null ? bytes : utf8Entry_fallback(strval, false));
    }

    private static byte[] utf8ClassNameEntry (String strval)
    {
		byte[] bytes = utf8Entry_fast(strval, true);

		return (bytes != null ? bytes : utf8Entry_fallback(strval, true));
    }

    /** Fast case: ascii string without any surrogate-pairs and no '.' to convert to '/' in the case of class names.
     */
    private static byte[] utf8Entry_fast (String strval, boolean convert_package_seperators)
    {
        int strlen = strval.length();
        byte[] bytearr = new byte[strlen + 3];	// Exact size for an ascii string.
        int count = 3;
        int ch;

        bytearr[0] = CONSTANT_UTF8;
        // strlen equals the byte count only for pure ASCII; any other character returns null so
        // the fallback can recount.
        bytearr[1] = (byte) (strlen >>> 8 & 0xff);
        bytearr[2] = (byte) (strlen >>> 0 & 0xff);

        if (convert_package_seperators)
        {
            for (int i = 0; i < strlen; i++)
            {
                ch = strval.charAt(i);

                if (ch == '.')
                {
                    bytearr[count++] = (byte) '/';
                }
                else
                if (ch < 0x01 || ch > 0x7f)
                {
                    // Character out-of-ascii-range, this case should use the fallback.
                    return null;
                }
                else
                    bytearr[count++] = (byte) ch;
            }
        }
        else
        {
            for (int i = 0; i < strlen; i++)
            {
                ch = strval.charAt(i);

                // NUL is excluded because the class-file format encodes it in two bytes (0xC0
                // 0x80), which the fallback's two-byte branch produces.
                if (ch < 0x01 || ch > 0x7f)
                {
                    // Character out-of-ascii-range, this case should use the fallback.
                    return null;
                }
                else
                    bytearr[count++] = (byte) ch;
            }
        }

        return bytearr;
    }

    /** Fallback case: encodes the string as the modified UTF-8 of a constant-pool entry, preceded by
      * the tag and the two length bytes.
      */
    private static byte[] utf8Entry_fallback (String strval, boolean convert_package_seperators)
    {
        int strlen = strval.length();
        int utflen = 0;
        char charr[] = strval.toCharArray(), ch;
        int count = 3;

        if (convert_package_seperators)
            for (int i = 0; i < charr.length; i++)
            {
                ch = charr[i];

                // Replacing '.' with '/' before counting does not change the length, as both are
                // one byte.
                if (ch == '.')
                    charr[i] = '/';
            }

        for (int i = 0; i < strlen; i++)
        {
            ch = charr[i];

            // UTF-16 units are encoded one by one, so each half of a surrogate pair takes three
            // bytes.
            if ((ch >= 0x01) && (ch <= 0x7F))
                utflen++;
            else if (ch > 0x07FF)
                utflen += 3;
            else
                utflen += 2;
        }

        byte[] bytearr = new byte[utflen + 3];

        bytearr[0] = CONSTANT_UTF8;
        bytearr[1] = (byte) (utflen >>> 8 & 0xff);
        bytearr[2] = (byte) (utflen >>> 0 & 0xff);

        // Convert the one-two-etc. extended characters into their representation inside
        // the constant pool.
        for (int i = 0; i < strlen; i++)
        {
            ch = charr[i];

            if ((ch >= 0x01) && (ch <= 0x7F))
                bytearr[count++] = (byte) ch;
            else if (ch > 0x07FF)
            {
                // Example: 0x20AC becomes 0xE2 0x82 0xAC.
                bytearr[count++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                bytearr[count++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                bytearr[count++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            }
            else
            {
                // Example: 'é' (0xE9) becomes 0xC3 0xA9.
                bytearr[count++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                bytearr[count++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            }
        }

        return bytearr;
    }


    // ----------------------------------------------------------------------------------------------------------------------------
    //  These next members deal with building up method signatures:
    //
    //  * A method's signature has the form "(<arg-types>)<return-type>", with the type descriptors chained together
    //    without separators, as in "(ILjava/lang/String;)Ljava/lang/Object;".
    //
    //  * Reference-types have the form "Lpath/path/Type;", arrays the form "[<component-type>".
    //

    // Type descriptor of java.lang.Object.
    private static final byte[] java_lang_object =
    {
        'L','j','a','v','a','/','l','a','n','g','/','O','b','j','e','c','t',';'
    };

    // Type descriptor of java.lang.String.
    private static final byte[] java_lang_string =
    {
        'L','j','a','v','a','/','l','a','n','g','/','S','t','r','i','n','g',';'
    };

    /**
     * Creates a cpool_entry corresponding to an invoke method's signature.
     */
    private static byte[] invokeMethodSignatureEntry (int cpool_entries_needed)
    {
        // One Object descriptor (18 bytes) per parameter plus one for the return type; 2
        // parameters give 2 + 3 * 18 = 56 bytes.
        int len = (2 + cpool_entries_needed * java_lang_object.length + java_lang_object.length); // +2 for arg-list parentheses.
        byte[] bytearr = new byte[len + 3]; // +3, one for CONSTANT_UTF8 tag, two for string-length desc.

        bytearr[0] = CONSTANT_UTF8;
        bytearr[1] = (byte) (len >>> 8 & 0xff);
        bytearr[2] = (byte) (len >>> 0 & 0xff);
        bytearr[3] = '(';

        int ptr = 4;

        // Arguments are always objects -- the generated code converts them to the target's types.
        while (--cpool_entries_needed >= 0)
        {
            System.arraycopy(java_lang_object, 0, bytearr, ptr, java_lang_object.length);
            ptr += java_lang_object.length;
        }

        bytearr[ptr++] = ')';

        // The return type is always an object -- the generated code boxes primitive return values.
        System.arraycopy(java_lang_object, 0, bytearr, ptr, java_lang_object.length);

        return bytearr;
    }

    /**
     * Appends a CONSTANT_UTF8 entry containing the signature (nothing else!) of the target methods taking type descriptors
     * lifted from the parameter-types of the methods.  The appended signature has the form "(<arg-types>)return-type".
     */
    private static void append_methodSignatureEntry (ByteArray bytes, Class[] argTypes, Class retType)
    {
        int start = bytes.length();

        bytes.write(CONSTANT_UTF8);
        bytes.write(0); // String-length bytes will be filled in later, once we know how long this thing is.
        bytes.write(0);
        bytes.write('(');

        for (int i = 0; i < argTypes.length; i++)
            append_typeDescriptor(bytes, argTypes[i]);

        bytes.write(')');

        append_typeDescriptor(bytes, retType);

        // The length is back-filled once the descriptors are written, since class names and arrays
        // make it unknown in advance.
        int utflen = bytes.length() - start - 3;

        bytes.set(start + 1, (utflen >>> 8 & 0xff));
        bytes.set(start + 2, (utflen >>> 0 & 0xff));
    }

    /**
     * Appends a CONSTANT_UTF8 entry containing the type descriptor (nothing else!) of the target class
     */
    private static void append_typeDescriptorEntry (ByteArray bytes, Class type)
    {
        int start = bytes.length();

        bytes.write(CONSTANT_UTF8);
        bytes.write(0); // String-length bytes will be filled in later, once we know how long this thing is.
        bytes.write(0);

        append_typeDescriptor(bytes, type);

        int utflen = bytes.length() - start - 3;  // -3, for the CONSTANT_UTF8 tag, and the two length bytes.

        bytes.set(start + 1, (utflen >>> 8 & 0xff));
        bytes.set(start + 2, (utflen >>> 0 & 0xff));
    }

    /**
     * Appends a type-descriptor corresponding the supplied type, directly into the supplied ByteArray.
     */
    private static void append_typeDescriptor (ByteArray bytes, Class type)
    {
        if (type == OBJECT_CLASS)
            bytes.write(java_lang_object);
        else
        if (type == STRING_CLASS)
            bytes.write(java_lang_string);
        else
        {
            if (type.isPrimitive())
            {
                if (type == int.class)
                    bytes.write('I');
                else
                if (type == boolean.class)
                    bytes.write('Z');
                else
                if (type == char.class)
                    bytes.write('C');
                else
                if (type == byte.class)
                    bytes.write('B');
                else
                if (type == short.class)
                    bytes.write('S');
                else
                if (type == long.class)
                    bytes.write('J');
                else
                if (type == float.class)
                    bytes.write('F');
                else
                if (type == double.class)
                    bytes.write('D');
                else
                if (type == void.class)
                    bytes.write('V');

                return;
            }

            // One '[' per dimension, because the recursion meets each nested component type in
            // turn.
            if (type.isArray())
            {
                // Arrays: one bracket per dimension, followed by the component-type, written recursively.
                bytes.write('[');
                append_typeDescriptor(bytes, type.getComponentType());
            }
            else
            {
                // Reference-type -- iterate over the name-string for the class to convert all extended
                // characters to UTF8 and all '.' to '/'.

                // Reference.
                bytes.write('L');

                String strval = type.getName();
                int n = strval.length();
                char ch = 0;

                for (int i = 0; i < n; i++)
                {
                    ch = strval.charAt(i);

                    if (ch == '.')
                    {
                        bytes.write('/');
                    }
                    else
                    {
                        // Extended characters are two or three bytes in their representation inside the constant pool.
                        if (ch >= 0x01 && ch <= 0x7f)
                            bytes.write(ch);
                        else
                        if (ch > 0x07ff)
                        {
                            // Same two- and three-byte encoding as utf8Entry_fallback, written
                            // straight into the entry.
                            bytes.write(0xe0 | ch >> 12 & 0xf);
                            bytes.write(0x80 | ch >> 6 & 0x3f);
                            bytes.write(0x80 | ch & 0x3f);
                        }
                        else
                        {
                            bytes.write(0xc0 | ch >> 6 & 0x1f);
                            bytes.write(0x80 | ch & 0x3f);
                        }
                    }
                }

                // Reference, end.
                bytes.write(';');
            }
        }
    }

    /**
     * Returns a new array that contains the unique set of the reference types other than Object among the given
     * argument types, or null if there are none.
     */
    private static Class[] checkArgsNeededToBeCast (Class[] args)
    {
        ArrayList classes = null;

        for (int i = 0; i < args.length; i++)
        {
            Class arg = args[i];

            if ((arg != OBJECT_CLASS) && (arg.isPrimitive() == false))
            {
                if (classes == null)
                    classes = new ArrayList();

                // Duplicates are dropped because each class gets only one CLASS entry. Array types
                // pass the test too, since they are not primitive.
                if (classes.contains(arg) == false)
                    classes.add(arg);
            }
        }

        return (classes == null ? null : (Class[]) classes.toArray(new Class[classes.size()]));
    }

    /** Check for the primitive types actually present in this dynamic Method or Constructor.  We use a map with
      * one slot per kind, so this makes it easy to quickly find the ones we need, and to only add them to the
      * constant pool exactly once!  Returns the number of distinct primitive types found.
      */
    private static int checkPrimitives (Class[] args, Class retType)
    {
        int count = 0, kind;

        // typeMap is static and reused, so marks from the previous stub must be cleared.
        for (int i = 0; i < typeMap.length; i++)
            typeMap[i] = false;

        for (int i = 0; i < args.length; i++)
        {
            kind = getKind(args[i]);

            // Each distinct kind is counted once, because its nine-entry group is added to the
            // pool only once.
            if (kind != kind_a && !typeMap[kind + 4])
            {
                typeMap[kind + 4] = true;
                count++;
            }
        }

        // The void check must come first: getKind throws InternalError for void, which is the one
        // primitive it does not map.
        if (retType != void.class)
        {
            kind = getKind(retType);

            if (kind != kind_a && !typeMap[kind + 4])
            {
                typeMap[kind + 4] = true;
                count++;
            }
        }

        return count;
    }

    /** Add the primitive-conversion data for a given primitive.  This consists of nine entries,
      * starting at cpool_index (shown for int):
      *
      * +0: UTF8:		java/lang/Integer
      * +1: Class:		java/lang/Integer
      * +2: UTF8:		intValue
      * +3: UTF8:		()I
      * +4: NAT:		intValue ()I
      * +5: Method:		java/lang/Integer.intValue ()I
      * +6: UTF8:		(I)V
      * +7: NAT:		<init> (I)V
      * +8: Method:		java/lang/Integer.<init> (I)V
      *
      * Returns the next available constant-pool index.
      */
    private static int addCpoolEntriesForPrimitiveConversion
    (
    	ByteArray	bytes,
        int cpool_index,
        byte[] classname,
        byte[] convert_methodName,
        byte[] convert_methodSig,
        byte[] constructor_methodSig
    )
    {
        // Wrapper class name
        bytes.write(classname);

        // Class
        bytes.write(classEntry(cpool_index));

        // convert method name as string
        bytes.write(convert_methodName);

        // convert method signature as string
        bytes.write(convert_methodSig);

        // convert method NAT
        bytes.write(nameAndTypeEntry(cpool_index + 2, cpool_index + 3));

        // convert method itself
        bytes.write(methodEntry(cpool_index + 1, cpool_index + 4));

        // constructor signature
        bytes.write(constructor_methodSig);

        // class constructor NAT
        bytes.write(nameAndTypeEntry(CP_INIT_STRING, cpool_index + 6));

        // class constructor METHOD
        bytes.write(methodEntry(cpool_index + 1, cpool_index + 7));

        // convertToPrimitive depends on +1 and +5 and convertFromPrimitive on +8, so the order of
        // these nine writes must not change.
        return cpool_index + 9;
    }

    /** Add the CLASS entry for a given reference-type cast.  This is generally used for casting object-types as well
     * as primitive-array-types.  Returns the next available constant-pool index.
     */
    private static int addCpoolEntriesForClassCast (ByteArray bytes, int cpool_index, Class cast)
    {
        // Class String
        bytes.write(utf8ClassNameEntry(cast.getName()));

        // Class
        bytes.write(classEntry(cpool_index));

        return (cpool_index + 2);
    }


    /** Returns the 'kind' of the given type.
      */
    private static int getKind (Class type)
    {
        // void is the only primitive not mapped here and ends in InternalError, so callers must
        // screen it out.
        if (type.isPrimitive())
        {
            // Primitive types.
            if (type == int.class)
                return kind_i;
            else
            if (type == boolean.class)
                return kind_z;
            else
            if (type == float.class)
                return kind_f;
            else
            if (type == long.class)
                return kind_l;
            else
            if (type == double.class)
                return kind_d;
            else
            if (type == char.class)
                return kind_c;
            else
            if (type == short.class)
                return kind_s;
            else
            if (type == byte.class)
                return kind_b;
            else
                throw new InternalError();
        }
        else
            return kind_a;
    }


    /** Emit the byte code for a given Stub's class <br>
     *  A few rules when entering parameters: <br>
     *    1.) A Method target requires STUB_STATIC, STUB_DYNAMIC or STUB_DYNAMIC_TARGET. <br>
     *    2.) A Constructor target requires STUB_CONSTRUCTOR.
     *
     */
	static void emitStubCode (ByteArray classBytes, String stubClassName, AccessibleObject invocationTarget, int stub_type)
	{
        // All scratch state here is static (typeMap, cpoolWrapperIndex, _castedClasses and the
        // shared entry buffers), so two stubs must never be generated at the same time.
        try
        {
            if (invocationTarget instanceof Method)
            {
                if (stub_type == STUB_STATIC || stub_type == STUB_DYNAMIC || stub_type == STUB_DYNAMIC_TARGET)
                {
                    Method method = (Method) invocationTarget;
                    emitStubCodeImpl(classBytes, stubClassName, method.getName(), method.getDeclaringClass(), method.getParameterTypes(),
                        method.getReturnType(), stub_type);
                }
                else
                    throw new IllegalArgumentException();
            }
            else
            if (invocationTarget instanceof Constructor)
            {
                if (stub_type == STUB_CONSTRUCTOR)
                {
                    Constructor constructor = (Constructor) invocationTarget;
                    emitStubCodeImpl(classBytes, stubClassName, "<init>", constructor.getDeclaringClass(), constructor.getParameterTypes(),
                        constructor.getDeclaringClass(), stub_type);
                }
                else
                    throw new IllegalArgumentException();
            }
            else
            	throw new IllegalArgumentException();
        }
        finally
        {
            // Release the reference to the casted classes.
            _castedClasses = null;
        }
    }

    /** Emit the byte code for a given Stub's class */
	private static void emitStubCodeImpl (ByteArray classBytes, String stubClassName, String invokeMethodName, Class targetClass, Class[] invokeArgs,
        Class retType, int stub_type)
    {
        boolean	isMethodFromInterface = targetClass.isInterface();

        // The static path always emits invokestatic with a plain method entry, so interface
        // targets are rejected here.
        if (isMethodFromInterface && stub_type == STUB_STATIC)
            throw new IllegalArgumentException();

        // For STUB_DYNAMIC_TARGET the target object is an extra leading parameter of invoke(), and
        // it counts toward the limit.
        int invokeArgsLength = (stub_type == STUB_DYNAMIC_TARGET ? invokeArgs.length + 1 : invokeArgs.length);

        if (invokeArgsLength > 6)
            throw new IllegalArgumentException("More than 6 arguments in call to invoke not supported");

        int primitivesCount = checkPrimitives(invokeArgs, retType);
        Class[] castedArgs = checkArgsNeededToBeCast(invokeArgs);
        int castedArgsCount = (castedArgs == null ? 0 : castedArgs.length);

        // The constructor and invoke(), plus setTarget() for STUB_DYNAMIC.
        int stubClassMethodCount = (stub_type == STUB_DYNAMIC ? 3 : 2);

        // The Java virtual machine header.
        classBytes.write(header);

        // The constant pool.  This is a lot of repetitive books-keeping :-(
        int constantPoolLength  = 20						// Is constant pool size for standard (i.e. base) stub class.
                                    + (stub_type == STUB_DYNAMIC ? 4 : 0)	// Add 4 for the target field and the setTarget() method.
                                    + (9 * primitivesCount)	// Add 9 to create the generated-class's primitive dynamic casting helper methods.
                                    + (2 * castedArgsCount);	// Add 2 to create the generated-class's co-variance casting helper code.

        classBytes.write(0);
		// Only the low byte of the count is written, so the pool must stay under 256 entries; the
		// largest case is 24 + 9 * 8 + 2 * 6 = 108.
		classBytes.write(constantPoolLength);

        // The generic part of the generated class' constant-pool is the same for every generated class,
        // so just pick up the golden-copy.
        classBytes.write(std_cpoolEntries);

        // First free constant-pool index after the fixed entries.
        int cpoolIndex = 20;

        // Pool entries are numbered by position, so #13 to #19 must be written in exactly this
        // order, straight after the twelve fixed entries.
        classBytes.write(invokeMethodSignatureEntry(invokeArgsLength));	// #13: signature of the invoke() method.

        // #14: signature of the target method.
        append_methodSignatureEntry(classBytes, invokeArgs, (stub_type == STUB_CONSTRUCTOR ? void.class : retType));

        append_typeDescriptorEntry(classBytes, targetClass);				  // #15: target class type descriptor.

        classBytes.write(utf8ClassNameEntry(stubClassName));					  // #16: generated class name.

        classBytes.write(utf8ClassNameEntry(targetClass.getName()));			  // #17: target class name.

        classBytes.write(utf8Entry(invokeMethodName));               			  // #18: target-method name.

        // #19: the target method.
        classBytes.write(isMethodFromInterface ? interfaceMethodEntry(4, 12) : methodEntry(4, 12));

        if (stub_type == STUB_DYNAMIC)
        {
            // #20 - #23: the target field and the setTarget() method.
            classBytes.write(target_cpoolEntries);
            cpoolIndex += 4;
        }

        // Prepare the constant-pool for automatic primitive conversion.  We store the actual cpool index
        // of the relevant entries for later use during the actual creation of the method's bytecode.

        int i;

        // Groups are added in kind order and only for kinds that checkPrimitives marked. Unmarked
        // slots of cpoolWrapperIndex keep stale values, but the code generator only asks for
        // marked kinds.
        for (i = 0; i < typeMap.length; i++)
        {
            if (typeMap[i])
            {
                cpoolWrapperIndex[i] = cpoolIndex;

                cpoolIndex = addCpoolEntriesForPrimitiveConversion
                                (classBytes,
                                 cpoolIndex,
                                 wrapperClass[i],
                                 conversionMethod[i],
                                 conversionMethodSignature[i],
                                 wrapperConstructorDescriptor[i]);
            }
        }

        // Prepare the constant-pool for co-variance.  We store the actual cpool index of the position
        // where we start.
        if (castedArgs != null)
        {
            // Stays set only for this generation; getCastedClassInfoPoolIndex reads it while the
            // code is built, and emitStubCode clears it afterwards.
            _castedClasses = castedArgs;
            _castedClassInfoPoolIndex = cpoolIndex;

            for (i = 0; i < castedArgs.length; i++)
            {
                Class arg = castedArgs[i];
                cpoolIndex = addCpoolEntriesForClassCast(classBytes, cpoolIndex, arg);
            }
        }

        // The static part of the class-info (i.e. this-name, etc.)
        classBytes.write(classinfo);

        // The fields (consisting of the target field and it's corresponding class-member name).
        classBytes.write(stub_type == STUB_DYNAMIC ? fields_target : fields_none);

        // Class methods.
        classBytes.write(0);
        classBytes.write(stubClassMethodCount);												// The constructor and invoke(), and for a dynamically
        // invoked method, the additional setTarget() method.

        // Add the class's methods.

        // This one is the same for all generated classes.
        classBytes.write(constructor);																	// Simple constructor that calls its super's constructor.

        // The code is built before the header because the header needs its length.
        ByteArray code = createInvokeMethodCode(stub_type, invokeArgs, retType, isMethodFromInterface);

        // invokeArgsLength includes the target parameter of STUB_DYNAMIC_TARGET, so stack and
        // locals are sized for it.
        classBytes.write(invoke_methodHeader(code.length(), invokeArgsLength));							// The real work of the method.

        classBytes.write(code);

        classBytes.write(invoke_methodFooter);

        // If applicable, add the setTarget() method.
        if (stub_type == STUB_DYNAMIC)
            classBytes.write(setTarget_method);

        // The class's attributes.
        classBytes.write(attributes);
    }
}

package torn.dynamic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import torn.util.CollectionUtils;
import torn.util.TextUtils;

/**
 *  Some utilities to do our dirty job at dynamic invocation time.
 */
final class PackageUtils {

	/**
	 * Orders members by name only, so overloads compare equal and stay next to each other after
	 * sorting. findFirstMethod and findLastMethod depend on that.
	 */
	private static final Comparator memberComparator =
		new Comparator() {
			@Override
			public int compare (Object o1, Object o2) {
				String name1 = ((Member)o1).getName();
				String name2 = ((Member)o2).getName();
				return name1.compareTo(name2);
			}
		};

	/**
	 * Guards both caches. Every read and write of either HashMap goes through this lock.
	 */
	private static final Object lock = new Object();

	private static HashMap methodsCache = null;
	static Method[] getMethods(Class c) {
		Method[] methods = null;

		if (methodsCache == null)
			synchronized (PackageUtils.lock) {
				if (methodsCache == null)
					methodsCache = new HashMap(17);
			}
		else
			synchronized (PackageUtils.lock) {
				methods = (Method[])methodsCache.get(c);
			}

		if (methods == null)
			synchronized (PackageUtils.lock) {
				methods = c.getMethods();
				// The cached array itself is sorted and shared, so callers must not reorder the
				// returned array or the name searches stop working.
				Arrays.sort(methods, memberComparator);
				methodsCache.put(c, methods);
			}

		return methods;
	}

	private static HashMap constructorCache = null;
	static Constructor[] getConstructors(Class c) {
		Constructor[] constructors = null;

		if (constructorCache == null)
			synchronized (PackageUtils.lock) {
				if (constructorCache == null)
					constructorCache = new HashMap(17);
			}
		else
			synchronized (PackageUtils.lock) {
				constructors = (Constructor[])constructorCache.get(c);
			}

		if (constructors == null)
			synchronized (PackageUtils.lock) {
				// Constructors are cached unsorted, so findFirstMethod and findLastMethod do not
				// apply to them.
				constructors = c.getConstructors();
				constructorCache.put(c, constructors);
			}

		return constructors;
	}


	/**
	 * Searches for the first occurrence of a <code>Method</code>
	 * with the given name in the given array. Takes advantage
	 * of the Arrays.sort() call in getMethods().
	 */
	public static int findFirstMethod (Method[] methods, String name) {

		// An empty array gives high = -1, so the loop never runs and -1 is returned.
		int low = 0;
		int high = methods.length - 1;

		while (low <= high) {
			int mid = (low + high) / 2;
			Method midVal = methods[mid];
			int cmp = midVal.getName().compareTo(name);

			// Any match is then widened to the first of its run. With names [get, set, set, size]
			// and "set", mid = 1 matches and index 0 differs, so 1 is returned.
			if (cmp < 0) low = mid + 1;
			else if (cmp > 0) high = mid - 1;
			else {
				while (mid > 0 && methods[mid-1].getName().equals(name)) mid--;
				return mid; // key found
			}
		}

		return -1; // key not found.
	}

	/**
	 *  Searches for the last occurrence of a <code>Method</code>
	 *  with the given name in the given array. Takes advantage
	 *  of the Arrays.sort() call in getMethods().
	 */
	public static int findLastMethod (Method[] methods, String name) {

		int low = 0;
		int high = methods.length - 1;

		while (low <= high) {
			int mid = (low + high) / 2;
			Method midVal = methods[mid];
			int cmp = midVal.getName().compareTo(name);

			// With the same names, this walks from 1 to 2 and returns 2.
			if (cmp < 0) low = mid + 1;
			else if (cmp > 0) high = mid - 1;
			else {
				while (mid < methods.length - 1 && methods[mid+1].getName().equals(name)) mid++;
				return mid; // key found
			}
		}

		return -1; // key not found.
	}

	/**
	 *  Creates a string describing the specified method and parameters.
	 *  Only used for exception messages.
	 */
	public static String describeMethod(String methodName, Class[] paramTypes) {
		return
			methodName
			+ " with arguments [ "
			+ TextUtils.join(
				CollectionUtils.mapArray(
					paramTypes, new MethodInvocation2(Class.class, "getName")),
				", ")
			+ " ]";
	}

	/**
	 *  Creates a very simple string describing the specified constructor
	 *  and parameters.
	 *  Only used for exception messages.
	 */
	public static String describeConstructor(Class[] paramTypes) {
		return
			" with arguments [ "
			+ TextUtils.join(
				CollectionUtils.mapArray(
					paramTypes, new MethodInvocation2(Class.class, "getName")),
				", ")
			+ " ]";
	}

}

package so.util;

import java.lang.reflect.Array;

/** Array helpers over java.lang.reflect.Array; work on arrays of any type and dimension. */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** A copy of a, or null for null. */
    public static byte[] cloneArray(byte[] a) {
        return a == null ? null : a.clone();
    }

    public static byte[] cloneByteArray(byte[] a) {
        // Same result as cloneArray.
        return cloneArray(a);
    }

    /** False for null. */
    public static boolean isArray(Object o) {
        return o != null && o.getClass().isArray();
    }

    public static int getLenght(Object array) {
        // Throws IllegalArgumentException when array is not an array.
        return Array.getLength(array);
    }

    public static Object get(Object array, int i) {
        // Primitive elements come back boxed, for example an Integer from an int[].
        return Array.get(array, i);
    }

    /** The innermost non-array component type: int for int[][]. */
    public static Class<?> getComponentType(Object array) {
        return getComponentType(array.getClass());
    }

    public static Class<?> getComponentType(Class<?> arrayClass) {
        Class<?> c = arrayClass;
        // Strips one level per pass: int[][] gives int[], then int.
        while (c.isArray()) {
            c = c.getComponentType();
        }
        return c;
    }

    /** Number of array levels of the object's class: 1 for byte[], 0 for a non-array. */
    public static int getDimension(Object array) {
        int d = 0;
        // Counts levels of the runtime class: 2 for int[][], 0 for a String.
        for (Class<?> c = array.getClass(); c.isArray(); c = c.getComponentType()) {
            d++;
        }
        return d;
    }
}

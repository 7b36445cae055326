package com.ralnoro.iquery.execution.util;

/**
 * Helpers to show arrays in log and description texts.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns the elements of an array as <code>[a, b, c]</code>; nested arrays are shown the
     * same way.
     *
     * @param array the array, or null
     * @return the text, "null" for a null array
     */
    public static String toString(Object[] array) {
        if (array == null) {
            return "null"; //$NON-NLS-1$
        }
        StringBuffer sb = new StringBuffer("["); //$NON-NLS-1$
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", "); //$NON-NLS-1$
            }
            Object element = array[i];
            // Nested Object and int arrays are expanded, e.g. [1, [2, 3], null]. Other primitive
            // arrays print in their default array form.
            if (element instanceof Object[]) {
                sb.append(toString((Object[]) element));
            } else if (element instanceof int[]) {
                sb.append(toString((int[]) element));
            } else {
                // A null element is appended as "null".
                sb.append(element);
            }
        }
        return sb.append(']').toString();
    }

    /**
     * Returns the elements of an array as <code>[1, 2, 3]</code>.
     *
     * @param array the array, or null
     * @return the text, "null" for a null array
     */
    public static String toString(int[] array) {
        if (array == null) {
            return "null"; //$NON-NLS-1$
        }
        StringBuffer sb = new StringBuffer("["); //$NON-NLS-1$
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append(array[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * Returns the elements of a list as <code>[a, b, c]</code>.
     *
     * @param list the list, or null
     * @return the text, "null" for a null list
     */
    public static String toString(java.util.List<?> list) {
        // The list goes through toArray, so arrays held in the list are expanded as well.
        return list == null ? "null" : toString(list.toArray()); //$NON-NLS-1$
    }
}

/*
 * Null-aware equality checks for boxed numbers, strings, chars, Content type values and sparse
 * arrays of Content. The object overloads treat two nulls as equal and exactly one null as
 * unequal, and only then compare values. The sparse-array check hands each pair of elements to
 * Content.compare.
 */
package com.lorrirex.fmt.util;

import android.support.v4.util.LongSparseArray;

import com.lorrirex.fmt.data.orm.Content;

/**
 * Util class to check equality between objects.
 */
public final class EqualsUtil {

    /**
     * Entries are paired by position: the i-th value of each array is looked up through that
     * array's own i-th key, and the keys are not compared with each other. So {1:a, 2:b} and {5:a,
     * 9:b} are equal when a and b compare equal, while arrays of different sizes return false.
     */
    public static boolean areListEqual(LongSparseArray<Content> thisObj, LongSparseArray<Content> thatObj) {

        boolean result = true;

        if ((thisObj != null) || (thatObj != null)) {
            if ((thisObj == null) || (thatObj == null)) {
                result = false;
            } else if (thisObj.size() == thatObj.size()) {
                for (int i = 0; i < thisObj.size(); i++) {
                    Content contentThis = thisObj.get(thisObj.keyAt(i));
                    Content contentThat = thatObj.get(thatObj.keyAt(i));

                    // A null value on the second side ends the check as unequal.
                    if (contentThat == null) {
                        return false;
                    }

                    // Content.compare decides each pair, and the first mismatch returns at once
                    // without checking the rest.
                    if (!contentThis.compare(contentThat))
                        return false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    public static boolean areEqual(Integer thisObj, Integer thatObj) {
        boolean result = false;

        if (thisObj == null && thatObj == null) {
            result = true;
        } else if ((thisObj == null && thatObj != null) || (thisObj != null && thatObj == null)) {
            result  = false;
        } else {
            // Integer.equals compares values, not references, so two separately boxed 1000s are
            // equal.
            result = thisObj.equals(thatObj);
        }

        return result;
    }

    public static boolean areEqual(Boolean thisObj, Boolean thatObj) {

        boolean result = true;

        // The final check compares Boolean references with !=. This matches value equality for
        // Boolean.TRUE and Boolean.FALSE, the instances that autoboxing and Boolean.valueOf
        // return.
        if ((thisObj != null) || (thatObj != null)) {
            if ((thisObj == null) && (thatObj != null)) {
                result = false;
            } else if ((thisObj != null) && (thatObj == null)) {
                result = false;
            } else if (thisObj != thatObj) {
                result = false;
            }
        }

        return result;

    }

    public static boolean areEqual(char thisObj, char thatObj) {
        return thisObj == thatObj;
    }

    public static boolean areEqual(Long thisObj, Long thatObj) {

        boolean result = false;
        if (thisObj == null && thatObj == null) {
            result = true;
        } else if ((thisObj == null && thatObj != null) || (thisObj != null && thatObj == null)) {
            result = false;
        } else {
            result = thisObj.equals(thatObj);
        }

        return result;

    }

    public static boolean areEqual(Float thisObj, Float thatObj) {

        boolean result = true;

        // Comparing floatToIntBits patterns makes NaN equal to NaN and tells 0.0f apart from
        // -0.0f, unlike ==.
        if ((thisObj != null) || (thatObj != null)) {
            if ((thisObj == null) && (thatObj != null)) {
                result = false;
            } else if ((thisObj != null) && (thatObj == null)) {
                result = false;
            } else if (Float.floatToIntBits(thisObj) != Float.floatToIntBits(thatObj)) {
                result = false;
            }
        }

        return result;

    }

    public static boolean areEqual(Double thisObj, Double thatObj) {

        boolean result = true;

        // Uses the same bit-pattern rule as the Float overload: NaN equals NaN, and 0.0 differs
        // from -0.0.
        if ((thisObj != null) || (thatObj != null)) {
            if ((thisObj == null) && (thatObj != null)) {
                result = false;
            } else if ((thisObj != null) && (thatObj == null)) {
                result = false;
            } else if (Double.doubleToLongBits(thisObj) != Double.doubleToLongBits(thatObj)) {
                result = false;
            }
        }

        return result;

    }

    public static boolean areEqual(String thisObj, String thatObj) {

        boolean result = true;

        if ((thisObj != null) || (thatObj != null)) {
            if ((thisObj == null) && (thatObj != null)) {
                result = false;
            } else if ((thisObj != null) && (thatObj == null)) {
                result = false;
            } else if (thisObj == null) {
                if (thatObj != null) {
                    result = false;
                }
            }

            else {
                // String.equals is case-sensitive, so "a" and "A" are unequal.
                result = thisObj.equals(thatObj);
            }
        }

        return result;

    }

    public static boolean areEqual(Content.ContentTypeOriginal thisObj, Content.ContentTypeOriginal thatObj) {
        boolean result = true;

        if ((thisObj != null) || (thatObj != null)) {
            if ((thisObj == null) && (thatObj != null)) {
                result = false;
            } else if ((thisObj != null) && (thatObj == null)) {
                result = false;
            } else if (thisObj == null) {
                if (thatObj != null) {
                    result = false;
                }
            }

            else {
                // Once the null cases are settled, the values' own equals decides.
                result = thisObj.equals(thatObj);
            }
        }

        return result;
    }

    public static boolean areEqual(Content.ContentType thisObj, Content.ContentType thatObj) {
        boolean result = true;

        if ((thisObj != null) || (thatObj != null)) {
            if ((thisObj == null) && (thatObj != null)) {
                result = false;
            } else if ((thisObj != null) && (thatObj == null)) {
                result = false;
            } else if (thisObj == null) {
                if (thatObj != null) {
                    result = false;
                }
            }

            else {
                // Uses the same null rules as the other overloads, then equals on the values.
                result = thisObj.equals(thatObj);
            }
        }

        return result;
    }

}

/*
 * Offers filtering and duplicate removal over lists through small callback interfaces; both return
 * a fresh ArrayList, which is empty for a null input.
 */
package com.brivitra.patientengagement.core.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers that leave the given list unchanged and return a new one.
 */
public final class ListUtil {

    public interface IConditionalPredicate<T> {
        boolean apply(T item);
    }

    public interface IDuplicateDetector<T> {
        boolean isDuplicate(T first, T second);
    }

    private ListUtil() {
    }

    /** @return The items for which the predicate holds, in order; an empty list for a null list. */
    public static <T> List<T> filter(List<T> list, IConditionalPredicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                // The predicate is called once per item, so it must not be null unless the list is
                // null or empty.
                if (predicate.apply(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** @return The items in order, each left out when the detector finds it a duplicate of one kept before it. */
    public static <T> List<T> removeDuplicates(List<T> list, IDuplicateDetector<T> detector) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                boolean duplicate = false;
                // Each item is checked against every item kept so far, which is quadratic in the
                // list size, and the kept item is passed first. The first item of each group of
                // duplicates stays: with a case-insensitive detector, [a, A, b] gives [a, b].
                for (T kept : result) {
                    if (detector.isDuplicate(kept, item)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}

/*
 * Stand-in of the foundation module's list utilities.
 */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /** Cuts the list into consecutive parts of at most size elements. */
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> parts = new ArrayList<>();
        for (int from = 0; from < list.size(); from += (int) size) {
            parts.add(new ArrayList<>(list.subList(from, (int) Math.min(list.size(), from + size))));
        }
        return parts;
    }
}

/*
 * Two static checks: whether one class is assignable to another, and whether a value counts as
 * empty under one rule covering strings, collections, maps and arrays.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Bean工具类
 */
public class BeanUtils {

    /**
     * cls是否为parent本身或其子类、实现类
     */
    public static boolean isInherit(Class<?> cls, Class<?> parent) {
        // Argument order matters: isInherit(ArrayList.class, List.class) is true, while the
        // reverse is false.
        return parent.isAssignableFrom(cls);
    }

    /**
     * null、空字符串、空集合、空Map与空数组为空
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        // Any other object that is not an array, such as Integer 0, counts as not empty.
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }
}

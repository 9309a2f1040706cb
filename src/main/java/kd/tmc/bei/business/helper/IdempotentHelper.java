/*
 * Keeps a processing status per key in a static in-memory map. The status lasts only as long as
 * the JVM, and it is not shared between processes.
 */
package kd.tmc.bei.business.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 幂等状态：按键记录处理状态
 */
public class IdempotentHelper {

    /**
     * ConcurrentHashMap rejects null keys and values, so a null key in either method, or a null
     * status, throws NullPointerException.
     */
    private static final Map<String, String> STATUS = new ConcurrentHashMap<>();

    public enum Status {
        DEALING,
        SUCCESS,
        FAIL
    }

    /**
     * 键的当前状态，未处理过时为null
     */
    public static String checkIdempotentStatus(String key) {
        return STATUS.get(key);
    }

    public static void setIdempotentStatus(String key, String status) {
        STATUS.put(key, status);
    }
}

/*
 * Phases passed to lockOrRelease. In RecedBillTccServiceImpl only TRY takes locks, and all the
 * others, REVERSE_TRY included, release them.
 */
package kd.tmc.bei.service.tcc;

/**
 * TCC锁阶段：匹配的尝试、确认、取消，以及反匹配（冲销）的尝试、确认、取消
 */
public enum TccLockEnum {
    TRY,
    CONFIRM,
    CANCEL,
    REVERSE_TRY,
    REVERSE_CONFIRM,
    REVERSE_CANCEL
}

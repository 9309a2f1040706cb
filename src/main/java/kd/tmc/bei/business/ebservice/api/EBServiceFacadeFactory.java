/*
 * Hands out one EBBankService instance, created when the class loads and shared by all callers.
 */
package kd.tmc.bei.business.ebservice.api;

/**
 * 银企服务入口
 */
public class EBServiceFacadeFactory {

    private static final EBBankService BANK_SERVICE = new EBBankService();

    public static EBBankService getBankService() {
        return BANK_SERVICE;
    }
}

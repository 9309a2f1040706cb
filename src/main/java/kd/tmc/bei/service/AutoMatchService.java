package kd.tmc.bei.service;

/**
 * 交易明细自动匹配服务
 */
public class AutoMatchService {
}

/*
 * Database routes to the tmc and cas stores, built once and shared.
 */
package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

/**
 * 数据库路由：资金库与出纳库
 */
public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");

    public static final DBRoute cas = DBRoute.of("cas");
}

/*
 * Runs one scheduled balance query for a bei_queryrequest record, then saves the request's status
 * and error text and acknowledges the message. The query runs only if the record is still NOSTART
 * and was created today. Other messages are discarded.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 余额查询定时消息
 *
 *
 */
public class BalanceScheduleConsumer implements MessageConsumer {

	private static final Log logger = LogFactory.getLog(BalanceScheduleConsumer.class);

	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		BalanceQueryInfo balanceQueryInfo = (BalanceQueryInfo) message;
		Long accountBankId = balanceQueryInfo.getBankAcctId();
		DynamicObject accountBank = null;
		if(EmptyUtil.isNoEmpty(accountBankId)) {
			// An empty id leaves a null bank account on the query info; the message is still
			// processed.
			accountBank = BusinessDataServiceHelper.loadSingleFromCache(accountBankId,"bd_accountbanks");
		}
		balanceQueryInfo.setBankAcct(accountBank);
		Long currencyId = balanceQueryInfo.getCurrencyId();
		if(EmptyUtil.isNoEmpty(currencyId)) {
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency");
			balanceQueryInfo.setCurrency(currency);
		}
		long requestId = balanceQueryInfo.getRequestId();
		logger.info("当前MQ查询请求id:"+requestId);
		DynamicObject queryRequest = TmcDataServiceHelper.loadSingle(requestId, "bei_queryrequest","id,status,exception," + 
				"exception_tag,createtime,publishtime,task");
		// Any status other than NOSTART means this request was handled already, so the message is
		// discarded rather than acked and nothing is saved.
		if(!QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequest.getString("status"))) {
			logger.info("当前请求已查询过，不再重复查询");
			acker.discard(messageId);
			return;
		}
		//如果不是当天查询的不用把数据取回来
		Date curDate = DateUtils.getDataFormat(new Date(),true);//当前系统日期
		Date date = DateUtils.getDataFormat(queryRequest.getDate("createtime"),true);//查询创建时间
		// Both dates go through the same DateUtils.getDataFormat call, so a request created on an
		// earlier day compares unequal and is dropped.
		if(date.compareTo(curDate) != 0) {
			logger.info("当前请求已过期，不再查询");
			acker.discard(messageId);
			return;
		}
		String errorMsg = "";
		// Exceptions are caught here, so the finally block always records an outcome and the ack
		// below is reached whether the bank call failed or not.
		try {
			BalanceResult balanceResult = EBServiceFacadeFactory.getBankService().queryBatchBalance(balanceQueryInfo,new DynamicObject[] {queryRequest});
			errorMsg = balanceResult.getErrMsg();
		} catch (Exception e) {
			logger.error("queryBatchBalance Exception:", e);
			errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			//更新余额查询请求表状态
			if(EmptyUtil.isNoEmpty(errorMsg)) {
				queryRequest.set("status", QueryRequestStatusEnum.FAILED.getValue());
				// Text over 255 characters is cut to 250 plus "...": a 300-character message is
				// stored as 253 characters, while exception_tag keeps the full text.
				queryRequest.set("exception", (errorMsg.length() > 255) ? errorMsg.substring(0,250)+"..."
						: errorMsg);
				queryRequest.set("exception_tag", errorMsg);
			} else {
				queryRequest.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
			}
			TmcOperateServiceHelper.execOperate("save", "bei_queryrequest",new DynamicObject[] {queryRequest},OperateOption.create());
		}
		acker.ack(messageId);
	}
}

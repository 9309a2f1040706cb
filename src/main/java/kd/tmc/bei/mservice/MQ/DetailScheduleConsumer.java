/*
 * Runs a scheduled transaction-detail download for one bei_queryrequest record, whose id and query
 * settings arrive in a map. Like the balance consumer, it discards requests that are not NOSTART
 * or were not created today. Otherwise it builds a DetailQueryInfo and pulls pages from the bank
 * service until the pages stop. It then checks the collected detail ids for duplicates and deletes
 * stored details for the account, currency and date range that are no longer returned. The request
 * status is always saved afterwards, and the message is acked unless a KDBizException escapes.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * @Description 银行交易明细定时消息
 *
 *
 */
public class DetailScheduleConsumer implements MessageConsumer {

	private static final Log logger = LogFactory.getLog(DetailScheduleConsumer.class);

	@SuppressWarnings("unchecked")
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		Map<String,Object> param = (Map<String, Object>)message;
		long requestId = (long)param.get("requestid");
		logger.info("当前MQ查询请求id:"+requestId);
		DynamicObject queryRequest = TmcDataServiceHelper.loadSingle(requestId, "bei_queryrequest","id,status,exception," + 
				"exception_tag,publishtime,createtime,task");
		if(!QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequest.getString("status"))) {
			logger.info("当前请求已查询过，不再重复查询");
			acker.discard(messageId);
			return;
		}
		//如果不是当天查询的不用把数据取回来
		Date curDate = DateUtils.getDataFormat(new Date(),true);//当前系统日期
		Date date = DateUtils.getDataFormat(queryRequest.getDate("createtime"),true);//查询创建时间
		if(date.compareTo(curDate) != 0) {
			logger.info("当前请求已过期，不再查询");
			acker.discard(messageId);
			return;
		}
		Date beginDate = (Date)param.get("begindate");
		Date endDate = (Date)param.get("enddate");
		String downloadFromBankStr = (String)param.get("downloadFromBank");
		// Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
		// so a missing flag means no bank download.
		boolean downloadFromBank = Boolean.parseBoolean(downloadFromBankStr);
		DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
		Long accountBankId = (Long)param.get("accountbank");
		DynamicObject accountBank = null;
		if(EmptyUtil.isNoEmpty(accountBankId)) {
			accountBank = BusinessDataServiceHelper.loadSingleFromCache(accountBankId,"bd_accountbanks");
		}
		detailQueryInfo.setBankAcct(accountBank);
		detailQueryInfo.setBeginDate(beginDate);
		detailQueryInfo.setEndDate(endDate);
		Long currencyId = (Long)param.get("currency");
		if(EmptyUtil.isNoEmpty(currencyId)) {
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency");
			detailQueryInfo.setCurr(currency);
		}
		detailQueryInfo.setAsyncTask(false);
		detailQueryInfo.setDownloadFromBank(downloadFromBank);
		detailQueryInfo.setSchedule(true);
		detailQueryInfo.setRequestId(requestId);
		// The organisation is derived from the loaded bank account, which is null when no
		// accountbank id was sent.
		detailQueryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(accountBank));
		String errorMsg = "";
		try {
			List<String> detailIds = new ArrayList<>(10);
			List<String> uniqueSeqIds = new ArrayList<>(10);
			TransDetailResult transDetailResult;
			int totalCount = 0;
			int progress = 0;
			// Nothing in this loop sets isSuccess or isLastPage itself, so it stops either through
			// flags changed inside downTransDetails or through one of the breaks below.
			while (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
				 transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, new DynamicObject[] { queryRequest });
				// When a bank download times out, the same query is repeated with downloadFromBank
				// off after stepping pageNum back by one. The flag is then restored, so later
				// pages still try the bank first.
				if (detailQueryInfo.isDownloadFromBank() && transDetailResult != null && transDetailResult.isTimeOut()) {
			 		detailQueryInfo.setDownloadFromBank(false);
					detailQueryInfo.setPageNum(detailQueryInfo.getPageNum()-1);
					transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, new DynamicObject[] { queryRequest });
					detailQueryInfo.setDownloadFromBank(true);
				}

				if (transDetailResult != null) {
					errorMsg = transDetailResult.getErrMsg();
					//本次一共多少条数据
					totalCount = transDetailResult.getTotalCount();
					//当前进度
					progress = transDetailResult.getProgress();
				}
				// progress keeps the previous page's value when a result is null, and stays 0 if
				// the first result is null, which ends the loop at once.
				if (progress == 0) {
					logger.debug("当前币种未在下载，直接跳出。");
					break;
				}
				// Ids from every page accumulate in detailIds. uniqueSeqIds is replaced each time
				// with the non-empty unique sequences of the latest page's details.
				if (transDetailResult != null && !CollectionUtils.isEmpty(transDetailResult.getDetailIds())) {
					detailIds.addAll(transDetailResult.getDetailIds());
					uniqueSeqIds=transDetailResult.getDetails().stream().filter(e->EmptyUtil.isNoEmpty(e.getUniqueSeq())).map(Detail::getUniqueSeq).collect(Collectors.toList());
				}else{
					break;
				}
			}

			logger.debug("循环结束：detailQueryInfo.isSuccess() = {}, detailQueryInfo.isLastPage() = {}", detailQueryInfo.isSuccess(), detailQueryInfo.isLastPage());

			if (!CollectionUtils.isEmpty(detailIds)) {
				logger.info("detailIds is not empty");
				//返回detailId重复判断
				Set<String> checkRepeat = new HashSet<>(detailIds.size());
				checkRepeat.addAll(detailIds);
				// totalCount comes from the last result and must equal the number of distinct ids:
				// with totalCount 3 and ids a, b, b the set holds 2 and the run fails.
				if (totalCount != checkRepeat.size()) {
					logger.info(" transDetail[detailIds] from ebg is repeated ");
					throw new KDBizException("transDetail[detailIds] from ebg is repeated");
				}

				// 删除已不存在的交易明细
				DetailQueryParam detailQueryParam = new DetailQueryParam();
				detailQueryParam.setBeginDate(beginDate);
				detailQueryParam.setEndDate(endDate);
				EBDetailQueryService ebDetailQueryService = new EBDetailQueryService(detailQueryParam);
				ebDetailQueryService.deleteNoExistDetail(detailQueryInfo.getBankAcct(), detailQueryInfo.getCurr(), detailIds, uniqueSeqIds);
			}

		} catch (Exception e) {
			logger.error("queryTransDetail Exception:", e);
			errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
			// A KDBizException is rethrown after logging. The finally block still saves the FAILED
			// status, but acker.ack below is skipped. Other exceptions stop here and the message
			// is acked.
			if(e instanceof  KDBizException){
				throw e;
			}
		} finally {
			//更新交易明细查询请求表状态
			if(EmptyUtil.isNoEmpty(errorMsg)) {
				queryRequest.set("status", QueryRequestStatusEnum.FAILED.getValue());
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

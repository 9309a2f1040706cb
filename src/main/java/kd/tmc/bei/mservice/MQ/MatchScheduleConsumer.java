/*
 * Converts the OFD files of one electronic statement (bei_elecstatement, id given as the message)
 * to PDF. For each URL entry that has no matching PDF yet, it downloads the OFD bytes, converts
 * them and uploads the result. The new path is stored on the entry. The statement is saved when
 * something changed, and only then is any older, different PDF deleted; the message is always acked.
 */
package kd.tmc.bei.mservice.MQ;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.FileUploadHelper;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 电子对账单OFD转PDF定时消息
 *
 *
 */
public class MatchScheduleConsumer implements MessageConsumer {

	private static final Log logger = LogFactory.getLog(DetailScheduleConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		try{
			logger.info("电子对账单id:{},ofd文件转pdf文件 start",message);
			Long id = (Long)message;
			DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle("bei_elecstatement",
					"id,billno,isfile,urlentry,urlentry.e_fileservicepath,urlentry.e_ofdtopdfpath",new QFilter[]{new QFilter("id","=",id)});
			// A missing statement or one whose isfile flag is false is left untouched, but the
			// message is still acked.
			if (dataEntity != null && dataEntity.getBoolean("isfile")) {
				DynamicObjectCollection urlEntry = dataEntity.getDynamicObjectCollection("urlentry");
				boolean converterFlag = false;
				List<String> oldPdfPaths = new ArrayList<>();
				for (DynamicObject urlInfo : urlEntry) {
					String realOfdFilePath = ReceiptPrintHelper.getRealUploadUrl(urlInfo, "e_fileservicepath");
					String pdfFilePath = urlInfo.getString("e_ofdtopdfpath");
					logger.info("对账单生成的url：{},ofd转Pdf文件的url：{}",realOfdFilePath,pdfFilePath);
					if (!EmptyUtil.isEmpty(realOfdFilePath)) {
						// 已有与ofd文件同名的pdf文件时无需再次转换
						String ofdPath = realOfdFilePath.substring(0, realOfdFilePath.length() - 4);
						if(!EmptyUtil.isEmpty(pdfFilePath) && ofdPath.equals(pdfFilePath.substring(0,pdfFilePath.length() - 4))){
							logger.info("对账单{}，ofd文件已经转pdf文件，无需再次转",dataEntity.getString("billno"));
							continue;
						}
						String[] split = realOfdFilePath.split("/");
						String fileName = split[split.length - 1];
						// Only names ending in .ofd or .OFD are converted. The PDF is uploaded
						// under the OFD base plus ".pdf", and the returned URL replaces
						// e_ofdtopdfpath.
						if(fileName.endsWith(".ofd") || fileName.endsWith(".OFD")){
							String fileDownloadUrl = ofdPath + ".pdf";
							byte[] ofdPutStream = BeiHelper.getPdfPutStream(realOfdFilePath);
							byte[] bytes = OfdConvertUtil.convertToPdfNew(ofdPutStream);
							String pdfUploadUrl = FileUploadHelper.upload(fileDownloadUrl, bytes, true);
							urlInfo.set("e_ofdtopdfpath",pdfUploadUrl);
							converterFlag = true;
						}

						// An older PDF path that differs from the value now stored is deleted from
						// the attachment file service once the statement is saved. When no
						// conversion happened the two are equal, so nothing is deleted.
						if(!EmptyUtil.isEmpty(pdfFilePath) && !pdfFilePath.equals(urlInfo.getString("e_ofdtopdfpath"))){
							oldPdfPaths.add(pdfFilePath);
						}
					}
				}
				// The statement is saved only if at least one entry got a new PDF path.
				if(converterFlag){
					SaveServiceHelper.save(new DynamicObject[] {dataEntity});
					for (String oldPdfPath : oldPdfPaths) {
						FileServiceFactory.getAttachmentFileService().delete(oldPdfPath);
					}
				}
			}
		}catch(Exception e){
			logger.error("bei_elecstatement#ofdtopdf error",e);
		}
		acker.ack(messageId);
		logger.info("电子对账单id:{},ofd文件转pdf文件 end",message);
	}
}

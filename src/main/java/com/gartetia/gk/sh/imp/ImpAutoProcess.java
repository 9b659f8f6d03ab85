/*
 * Gets the "myDataSource" bean and passes the same TableData first to ReceiveSqhdAction, then to
 * ReceiveDvAction, each built on that data source.
 */
package com.gartetia.gk.sh.imp;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;

import javax.sql.DataSource;

/**
 * 自动处理已上传的回执文件
 */
public class ImpAutoProcess {
	private DataSource ds = null;
	/**
	 *
	 * 选中的包含实拨回执和应退款金额数据
	 * @throws BusinessException
	 */
	public void processAutoImp(TableData callResult) throws BusinessException {

		//获得一个数据源
		ds = (DataSource) ApplusContext.getBean("myDataSource");

		//对实拨回执文件进行处理
		new ReceiveSqhdAction(ds).autoExecute(callResult);

		//对应退款文件进行处理
		new ReceiveDvAction(ds).autoExecute(callResult);
	}

}

/*
 * Exports two text files per bank for the current year's accounts with acco_type '01'. autoExecute
 * builds one SQL filter from svNd and uses it twice: to list the distinct bank numbers in
 * v_cp_acc_if, and for each bank to read v_exp_dw_sh rows for the ZJ89 file and then the ZJ80
 * file. Each file gets a name, is written to the server through ExpAvPub, and is then saved and
 * logged through SHPub. execute is the request entry point; it copies four session values into a
 * TableData and calls autoExecute. Build the object with the DataSource constructor, because the
 * no-argument one leaves ds and expavp null.
 */
package com.gartetia.gk.sh.exp;

import com.gartetia.gk.sh.SHPub;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.BeanPool;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.SessionUtils;
import com.gartetia.gp.util.StringTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 导出归集(委托)存款银行对照表 ( ZJ89 )、存款银行单位账户对照表 ( ZJ80 ) 业务类
 * </p>
 * <p>
 * Description:
 * </p>
 */
public class ExpDvDwAction extends ServletAction
{
	private static final Logger logger = Logger.getLogger(ExpDvDwAction.class);
	//存款银行对照表导出代码
	private String dvcocode = "zj89";
	
	//存款银行单位账户对照表导出代码
	private String dvacccode = "zj80";
	
	
    /**
     * Set only by the DataSource constructor; every query in this class and the ExpAvPub helper
     * use it.
     */
    private DataSource ds = null;
    private String gkCode = null;
    
    private ExpAvPub expavp = null;

    public ExpDvDwAction()
    {
    }

    /**
     * Creates the ExpAvPub helper on the same DataSource, so file writing and the export-time
     * count use the same database as the queries.
     */
    public ExpDvDwAction(DataSource ds)
    {
        this.ds = ds;
        this.expavp = new ExpAvPub(this.ds);
    }

    /**
     * 由于外部接口也需要自动执行,提取出自动执行的代码
     * 按银行编码逐个导出当前年度的对照表
     * @param curTD
     */
    public void autoExecute(TableData curTD)
    {
        gkCode = SHPub.getGKCode(curTD); //gk code
        
        //查询条件
        String strQueryDataCondi = getQueryDataCondi(curTD);
        
        //获取BANK_NO的Distinct 列表
        List listDistBankNo = getDistinctBankNo(strQueryDataCondi);
        // If the filter matches no account, the list is empty and no file is written or recorded.
        int numDistBankNo = listDistBankNo.size();
        
        //循环处理每个银行编码
        for(int iDistBankNo=0; iDistBankNo<numDistBankNo; iDistBankNo++)
        {
        	// For each bank the ZJ89 file is built before the ZJ80 file, and each call works out
        	// its own file name from its own code.
        	String strTmpBankNo = (String)listDistBankNo.get(iDistBankNo);
        	
        	//处理存款银行对照表
            this.processForExpcocode(strTmpBankNo, strQueryDataCondi, curTD);
            
            //处理存款银行单位账户对照表
            this.processForExpacccode(strTmpBankNo, strQueryDataCondi, curTD);
        }
    }


    /*
     * 来自外部接口文件的调用入口
     */
    public String execute(HttpServletRequest request, HttpServletResponse response)throws BusinessException
    {
    	TableData curTD = new TableData();

    	// svNd goes into the SQL filter and svSysDate into every file name, so both must be
    	// present in the session.
    	String svUserID = SessionUtils.getAttribute(request,   "svUserID");
        String svUserName = SessionUtils.getAttribute(request, "svUserName");
        String svSysDate = SessionUtils.getAttribute(request,  "svSysDate");
        String svNd = SessionUtils.getAttribute(request,       "svNd");

        curTD.setField("svUserID",      svUserID);
        curTD.setField("svUserName",    svUserName);
        curTD.setField("svSysDate",     svSysDate);
        curTD.setField("svNd",          svNd);
        
        // Runs the whole export synchronously; the success result is set only if autoExecute
        // returns without throwing.
        autoExecute(curTD);

        resultstring = wrapResultStr("true","SUCCESS");
        return "success";
    }

    
    /**
     * 处理存款银行对照表
     * @param    strTmpBankNo   String
     * @param    strQueryDataCondi  String
     * @param    curTD   TableData
     * @return void
     */
    private void processForExpcocode(String strTmpBankNo, String strQueryDataCondi, TableData curTD)
    {
        // The same content string is written to the server file and stored in the database, so the
        // two copies match.
        String strFileName = getExpFileName(dvcocode, strTmpBankNo, curTD); //获得文件名
    	
		//获得文件内容
		TableData tdFileContent = this.getExpFileCocodeContent(strTmpBankNo, strQueryDataCondi);

		//导出文件(服务器上)
		this.expavp.writeFileToServer(strFileName, tdFileContent);

		// 将文件内容插入到数据库
		this.writeDBTable(strFileName, tdFileContent.getFieldValue("FILE_CONTENT"), curTD, dvcocode);
    }
    
    /**
     * 处理存款银行单位账户对照表
     * @param    strTmpBankNo   String
     * @param    strQueryDataCondi  String
     * @param    curTD   TableData
     * @return void
     */
    private void processForExpacccode(String strTmpBankNo, String strQueryDataCondi, TableData curTD)
    {
        String strFileName = getExpFileName(dvacccode, strTmpBankNo, curTD); //获得文件名
    	
		//获得文件内容
		TableData tdFileContent = this.getExpFileAcccodeContent(strTmpBankNo, strQueryDataCondi);

		//导出文件(服务器上)
		this.expavp.writeFileToServer(strFileName, tdFileContent);

		// 将文件内容插入到数据库
		this.writeDBTable(strFileName, tdFileContent.getFieldValue("FILE_CONTENT"), curTD, dvacccode);
    }
    

    /**
     * 将文件内容插入到数据库,并记录导出信息
     * @param strFileName
     * @param strFileContent
     * @param curTD
     * @param penalCode
     */
    private void writeDBTable(String strFileName, String strFileContent, TableData curTD, String penalCode)
    {
        // 保存文件
    	String file =  SHPub.writeAsFileTable(strFileName, "text/plain", strFileContent);
    	
    	// Takes the value returned by writeAsFileTable, so the file row must be saved before the
    	// export record is written.
    	SHPub.writeExpRecordTable(file, strFileName, strFileContent, penalCode,curTD);
    }
    
    
    /**
     * 获得文件名
     * 命名规则: zj_areacode_penalcode去掉前两位_年月日_导出时间标识.txt
     * 年月日: 导出的当前系统日期
     * @param penalcode  String
     * @param bankNo String
     * @param curTD TableData
     * @return String
     */
    private String getExpFileName(String penalcode, String bankNo, TableData curTD)
    {
        // svSysDate is expected with '-' separators, which are removed for the name; e.g. code
        // "zj80", area code AC and date yyyy-mm-dd give zj_AC_80_yyyymmdd_T.txt, where T comes
        // from calculateExpTime.
        String strSysDate = curTD.getFieldValue("svSysDate");
        
    	StringBuffer sb = new StringBuffer();
		sb.append("zj_");
		sb.append(SHPub.getAreaCode(curTD)).append("_");
		sb.append(penalcode.substring(2)).append("_");
		sb.append(StringTools.replaceAll(strSysDate,"-","")).append("_");
		sb.append(expavp.calculateExpTime(penalcode,strSysDate)).append(".txt");
		return sb.toString();
    }
    
    
    /**
     * 获得文件内容, 存款银行对照表
     * @param strTmpBankNo  String
     * @param strQueryDataCondi String
     * @return TableData
     */
    private TableData getExpFileCocodeContent(String strTmpBankNo, String strQueryDataCondi)
    {
		StringBuffer rt = new StringBuffer();

		StringBuffer qsql = new StringBuffer();
		// V_EXP_DW_SH
        qsql.append("select * from v_exp_dw_sh").append(" where ").append(strQueryDataCondi);
        qsql.append(" and bank_no=?").append(" order by co_code");

        // The bank number is bound as a parameter; the year filter is already literal text inside
        // the SQL string.
        Delta deltaObj = DBHelper.queryToDelta(ds,qsql.toString(),new String[]{strTmpBankNo});
        
        BeanPool beanObj =(BeanPool) ApplusContext.getBean("beanPool");
        // The field separator is read from an option on every call, so a change to the option
        // applies to the next export.
        String exportSeparator = beanObj.getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();
        
		//逐行处理
		for (Iterator iterator = deltaObj.iterator(); iterator.hasNext();)
		{
			TableData tdAExpRecord = (TableData) iterator.next();

            // Each row gives GB_CODE, CO_NAME, an empty entrusting-bank code and the fixed type 4,
            // each followed by the separator; with "|" a line reads G|N||4| and then CRLF, so
            // every line ends with a separator.
            rt.append(tdAExpRecord.getFieldValue("GB_CODE")).append(exportSeparator);
            rt.append((String)tdAExpRecord.getField("CO_NAME")).append(exportSeparator);
            rt.append("").append(exportSeparator); // 委托银行代码，这个为空
            rt.append("4").append(exportSeparator); // 银行账户类型代码，固定为4
            rt.append("\r\n"); // 换行符
		}// end for

		TableData tb = new TableData();
		// Callers read the text back under the FILE_CONTENT key, so this key must match theirs.
		tb.setField("FILE_CONTENT", rt.toString());

		return tb;
    }


    /**
     * 获得文件内容,存款银行单位账户对照表
     * @param strTmpBankNo  String
     * @param strQueryDataCondi String
     * @return TableData
     */
    private TableData getExpFileAcccodeContent(String strTmpBankNo, String strQueryDataCondi)
    {
		StringBuffer rt = new StringBuffer();

		StringBuffer qsql = new StringBuffer();
		// V_EXP_DW_SH
        qsql.append("select * from v_exp_dw_sh").append(" where ").append(strQueryDataCondi);
        qsql.append(" and bank_no= ?").append(" order by co_code");

        Delta deltaObj = DBHelper.queryToDelta(ds,qsql.toString(),new String[]{strTmpBankNo});
        
        BeanPool beanObj =(BeanPool) ApplusContext.getBean("beanPool");
        String exportSeparator = beanObj.getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();
        
		//逐行处理
		for (Iterator iterator = deltaObj.iterator(); iterator.hasNext();)
		{
			TableData tdAExpRecord = (TableData) iterator.next();

            // Each line has the account code, account name, GB_CODE, bank node number and node
            // name, each followed by the separator, in co_code order.
            rt.append((String)tdAExpRecord.getField("BANK_ACC_CODE")).append(exportSeparator);
            rt.append((String)tdAExpRecord.getField("BANK_ACC_NAME")).append(exportSeparator);
            rt.append(tdAExpRecord.getFieldValue("GB_CODE")).append(exportSeparator);
            rt.append(tdAExpRecord.getFieldValue("BANKNODE_NO")).append(exportSeparator);
            rt.append((String)tdAExpRecord.getField("BANKNODE_NAME")).append(exportSeparator);
            rt.append("\r\n"); // 换行符
		}// end for

		TableData tb = new TableData();
		tb.setField("FILE_CONTENT", rt.toString());

		return tb;
    }    
    

    
    /**
     * 获得查询条件
     * @param curTD  TableData
     * @return String
     */
    private String getQueryDataCondi(TableData curTD)
    {
    	String strNd = curTD.getFieldValue("svNd");
    	
        StringBuffer sbQueryData = new StringBuffer();
        
        // 通过 nd ( 当前年度 ) 和 ACCO_TYPE = 01 ( 行政事业单位 ) 过滤数据
        sbQueryData.append("acco_type ='01' and nd=");
        // The year is appended without quotes, so svNd must be a numeric string; e.g. svNd N gives
        // "acco_type ='01' and nd=N".
        sbQueryData.append(strNd);

        return sbQueryData.toString();
    }

    
    /**
     * 获取银行编码Distinct列表
     * @return  List
     */
    private List getDistinctBankNo(String strQueryDataCondi)
    {
    	List listRet = new ArrayList();
    	
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("select bank_no from v_cp_acc_if where ");
        sbSql.append(strQueryDataCondi);
        sbSql.append(" group by bank_no");
        // The group by returns one row per bank_no; no bind parameters are passed because the
        // filter is already inlined.
        Object[] result = DBHelper.queryOneColumn(this.ds, sbSql.toString(), null);

        // 将查询结果数组转换为列表
        if (result != null)
        {
            // A null result leaves the list empty, so autoExecute then exports nothing.
            for(int i=0; i<result.length; i++)
                listRet.add((String)result[i]);
        }
    	return listRet;
    }
    
    
}

/*
 * Exports one text file per bank for the current year's fund accounts (acco_type '04'), but only
 * while the AS_OPTION row OPT_CP_EXP_DW holds 'Y', because that check is built into the shared SQL
 * filter. After the loop over banks, autoExecute sets the flag to 'N', so the next run finds no
 * banks until the flag is set to 'Y' again. Each file is written to the configured export path,
 * then saved and logged through SHPub with the code "dw". gkCode is set at the start of
 * autoExecute and becomes the first field of every exported line.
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

/**
 * <p>
 * Title: 上海本级土地出让归集(委托)银行信息 业务类
 * </p>
 * <p>
 * Description:
 * </p>
 */
public class ExpDwAction extends ServletAction
{
    /**
     * Set only by the DataSource constructor; the no-argument constructor leaves it null for all
     * queries and the flag update.
     */
    private DataSource ds = null;
    /**
     * getExpFileContent reads this field for every line, so content built before autoExecute
     * assigns it would carry a null first field.
     */
    private String gkCode = null;
    
    private ExpAvPub expavp = null;

    public ExpDwAction()
    {
    }

    public ExpDwAction(DataSource ds)
    {
        this.ds = ds;
        this.expavp = new ExpAvPub(this.ds);
    }

    /**
     * 由于外部接口也需要自动执行,提取出自动执行的代码
     * 按银行编码逐个导出当前年度的数据
     * @param curTD
     */
    public void autoExecute(TableData curTD)
    {
        gkCode = SHPub.getGKCode(null); //gk code
        
        //查询条件
        String strQueryDataCondi = getQueryDataCondi(curTD);
        
        //获取BANK_NO的Distinct 列表
        List listDistBankNo = getDistinctBankNo(strQueryDataCondi);
        
        // With no banks, no file is written, but the flag is still reset to 'N' after the loop.
        int numDistBankNo = listDistBankNo.size();

        //循环处理每个银行编码
        for(int iDistBankNo=0; iDistBankNo<numDistBankNo; iDistBankNo++)
        {
        	String strTmpBankNo = (String)listDistBankNo.get(iDistBankNo);
        	
        	// The flag is reset only after this loop, because every content query repeats the same
        	// 'Y' subquery and would return no rows once the flag is 'N'.
        	this.processForEachBankNo(strTmpBankNo, strQueryDataCondi, curTD);
        }
        
        //导出后将 AS_OPTION 表中的 OPT_CP_EXP_DW 更新为 'N'
        this.updateAsOption();
    }


    /*
     * 来自外部接口文件的调用入口
     */
    public String execute(HttpServletRequest request, HttpServletResponse response)throws BusinessException
    {
    	TableData curTD = new TableData();

    	// svNd goes into the SQL filter and svSysDate into the file names, so both are needed.
    	String svUserID = SessionUtils.getAttribute(request,   "svUserID");
        String svUserName = SessionUtils.getAttribute(request, "svUserName");
        String svSysDate = SessionUtils.getAttribute(request,  "svSysDate");
        String svNd = SessionUtils.getAttribute(request,       "svNd");

        curTD.setField("svUserID",      svUserID);
        curTD.setField("svUserName",    svUserName);
        curTD.setField("svSysDate",     svSysDate);
        curTD.setField("svNd",          svNd);
        
        autoExecute(curTD);
        
        resultstring = wrapResultStr("true","SUCCESS");
        return "success";
    }

    
    /**
     * 根据对应的不同银行进行文件导出
     * @param    strTmpBankNo   String
     * @param    strQueryDataCondi  String
     * @param    curTD   TableData
     * @return void
     */
    private void processForEachBankNo(String strTmpBankNo, String strQueryDataCondi, TableData curTD)
    {
        // The file name does not depend on the content; the same text is then written to disk and
        // to the database.
        String strFileName = getExpFileName(strTmpBankNo, curTD); //获得文件名
    	
		//获得文件内容
		TableData tdFileContent = this.getExpFileContent(strTmpBankNo, strQueryDataCondi);
		
		//导出文件(服务器上)
		this.writeFileToServer(strFileName, tdFileContent);

		// 将文件内容插入到数据库
		this.writeDBTable(strFileName, tdFileContent.getFieldValue("FILE_CONTENT"), curTD);
    }
    

    /**
     * 将文件内容插入到数据库,并记录导出信息
     * @param strFileName
     * @param strFileContent
     * @param curTD
     */
    private void writeDBTable(String strFileName, String strFileContent, TableData curTD)
    {
        // 保存文件
    	String file =  SHPub.writeAsFileTable(strFileName, "text/plain", strFileContent);
    	// Every file from this class is recorded under the fixed code "dw".
    	SHPub.writeExpRecordTable(file, strFileName, strFileContent, "dw",curTD);
    }
    
    
    /*
     * 导出文件(服务器上)
     */
    private void writeFileToServer(String strFileName, TableData tdExportCon)
    {
        BeanPool beanObj =(BeanPool) ApplusContext.getBean("beanPool");
        // The target directory comes from the OPT_SHBA_EXPFILE_PATH option, which is read again on
        // each write.
        String strExpPath = beanObj.getOption("OPT_SHBA_EXPFILE_PATH").getOptVal();

        SHPub.writeFile(strFileName, tdExportCon, strExpPath);
    }
    
    

    /**
     * 获得文件名
     * 命名规则: dw_areacode_bankNo_年月日.txt
     * 年月日: 导出的当前系统日期
     * @param bankNo  String
     * @param curTD TableData
     * @return String
     */
    private String getExpFileName(String bankNo, TableData curTD)
    {
        // Gives dw_AC_B_yyyymmdd.txt for area code AC, bank B and a date with '-' separators;
        // there is no time marker, so a second export for the same bank on the same day reuses the
        // name.
        String strSysDate = curTD.getFieldValue("svSysDate");
        
    	StringBuffer sb = new StringBuffer();
		sb.append("dw_");
		sb.append(SHPub.getAreaCode(null)).append("_");
		sb.append(bankNo).append("_");
		sb.append(StringTools.replaceAll(strSysDate,"-","")).append(".txt");

		return sb.toString();    	
    }
    
    
    /**
     * 获得文件内容
     * @param strTmpBankNo  String
     * @param strQueryDataCondi String
     * @return TableData
     */
    private TableData getExpFileContent(String strTmpBankNo, String strQueryDataCondi)
    {
		StringBuffer rt = new StringBuffer();

		StringBuffer qsql = new StringBuffer();
		// V_EXP_DW_SH
        qsql.append("select * from v_exp_dw_sh").append(" where ").append(strQueryDataCondi);
        qsql.append(" and bank_no=?").append(" order by co_code");

        // The bank number is bound as a parameter, while the year and flag check are literal text
        // in the filter.
        Delta deltaObj = DBHelper.queryToDelta(ds,qsql.toString(),new String[]{strTmpBankNo});
        
        BeanPool beanObj =(BeanPool) ApplusContext.getBean("beanPool");
        String exportSeparator = beanObj.getOption("OPT_SHBA_EXP_SEPERATOR").getOptVal();

		//逐行处理
		for (Iterator iterator = deltaObj.iterator(); iterator.hasNext();)
		{
			TableData tdAExpRecord = (TableData) iterator.next();

            // Each line has ten fields, each followed by the separator: GK code, GB_CODE, unit
            // name, bank number, node number, node name, account name, account number, then two
            // empty fields.
            rt.append(gkCode).append(exportSeparator); //GK Code
            rt.append(tdAExpRecord.getFieldValue("GB_CODE")).append(exportSeparator);
            rt.append((String)tdAExpRecord.getField("CO_NAME")).append(exportSeparator);
            // The query's bank filter is used instead of a column value, so this field always
            // equals the bank being exported.
            rt.append(strTmpBankNo).append(exportSeparator);
            rt.append(tdAExpRecord.getFieldValue("BANKNODE_NO")).append(exportSeparator);
            rt.append((String)tdAExpRecord.getField("BANKNODE_NAME")).append(exportSeparator);
            rt.append((String)tdAExpRecord.getField("BANK_ACC_NAME")).append(exportSeparator);
            rt.append((String)tdAExpRecord.getField("BANK_ACC_NO")).append(exportSeparator);
            rt.append("").append(exportSeparator); //单位级次
            rt.append("").append(exportSeparator); //隶属预算单位编码
            rt.append("\r\n"); // 换行符
		}// end for

		TableData tb = new TableData();
		tb.setField("FILE_CONTENT", rt.toString());

		return tb;
    }

    
    /**
     * 获得查询条件
     * 查询条件:  
     * 1. AS_OPTION 中 OPT_ID = OPT_CP_EXP_DW 的 OPT_VAL = 'Y'
     * 2. ND = svNd
     * 3. ACCO_TYPE = '04'  ; 基金专户
     * @param curTD  TableData
     * @return String
     */
    private String getQueryDataCondi(TableData curTD)
    {
    	String strNd = curTD.getFieldValue("svNd");
    	
        StringBuffer sbQueryData = new StringBuffer();
        
        // A scalar subquery: if no OPT_CP_EXP_DW row exists, it yields null, the comparison is not
        // true and no rows match.
        sbQueryData.append(" (SELECT OPT_VAL FROM AS_OPTION WHERE OPT_ID = 'OPT_CP_EXP_DW') = 'Y'");
        // The year is appended unquoted; svNd N gives "... AND ACCO_TYPE = '04' AND ND = N".
        sbQueryData.append(" AND ACCO_TYPE = '04' AND ND = ").append(strNd);        
        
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
        // The group by returns one row per bank_no; a null result leaves the list empty.
        Object[] result = DBHelper.queryOneColumn(this.ds, sbSql.toString(), null);

        // 将查询结果数组转换为列表
        if (result != null)
        {
            for(int i=0; i<result.length; i++)
                listRet.add((String)result[i]);
        }
    	return listRet;
    }
    
    
    /**
     * 将 AS_OPTION 表中的 OPT_CP_EXP_DW 更新为 'N'
     */
    private void updateAsOption()
    {
        StringBuffer sbQueryData = new StringBuffer();
        sbQueryData.append(" UPDATE AS_OPTION SET OPT_VAL = 'N' WHERE ");
        // Only a row still set to 'Y' is changed, so running it when the flag is already 'N' has
        // no effect.
        sbQueryData.append(" OPT_ID = 'OPT_CP_EXP_DW' AND OPT_VAL = 'Y'");
        
        DBHelper.executeUpdate(this.ds, sbQueryData.toString(), null);
    	
    }
    
}

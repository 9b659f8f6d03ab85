/*
 * Reads BI_IMPORT rows chosen by a caller-supplied condition and writes them to BI_TRACK. It
 * either creates or adds to BI_BALANCE rows keyed by the joined values of the bill's control
 * elements, or, in DecreaseBalance, deducts the imported amounts from a matching balance. Every
 * data set is a list of ArrayList rows whose row 0 holds column names, and nameValueIndex maps
 * each name to its position as a string; queryMultiRow builds that map, addNameValueToList and
 * produceDecVal append columns to it, and most other methods find cells through it. genTrackAndBal
 * runs init, queries and extends the rows, lets discerption split them into singleTrack and
 * combineTrack, and then saves each part, summing combined rows into existing balances with DECODE
 * updates. All methods share instance fields that init overwrites, so calls on one instance must
 * not overlap.
 */
package com.gartetia.gk.sh.ys;

import com.gartetia.gk.config.DefaultGKConfig;
import com.gartetia.gk.config.GKConfig;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.AutoNum;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;
import com.gartetia.gp.util.StringTools;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 指标单据操作主类
 * 根据指标单据结合指标分解模板的定义进行指标跟踪，指标余额表的生成、更新工作
 * 同时还对指标的分解进行操作
 */
public class BIImportApp {
	private static Logger logger = Logger.getLogger(BIImportApp.class);

	/**
	 * Set by init; every statement in this class is prepared on this connection.
	 */
	private Connection conn = null;
	/**
	 * Budget year; init takes it from the ND field or falls back to the current year, and it fills
	 * the first placeholder of the balance lookup.
	 */
	private String nd = null;
	/**
	 * Fixed at "003" by init; it selects the numbering table in produceId and, without its first
	 * character, the BI_LEVEL value matched in produceDecValId.
	 */
	private String biLevel = null;

	/**
	 * These three options are read in init with "*" as default; isSingle parses the first two with
	 * Integer.valueOf, so they must hold a number when discerption reaches the payment-type
	 * branch.
	 */
	private String adpTrack = null; // 付款管理方式
	private String cdpTrack = null; // 按转帐或折扣付款
	private String atBiTrack = null; // 指标追踪设置

	/**
	 * Filled by elementDecFlag in init; produceDecVal copies it into strDecElementNames, which
	 * prdcParaSql reads, so produceDecVal must run before any balance lookup.
	 */
	private List decElementNames = null;// 保存单据中的控制要素名
	private String[] strDecElementNames = null;
	// 存放不需要合并的追踪信息
	private List singleTrack = null;
	// 存放需要合并的追踪信息
	private List combineTrack = null;
	// 字段名与其在记录中位置的对应
	private Map nameValueIndex = null;

	private String[] trackParameter = null; // BI_TRACK表字段名
	private String[] balanceParameter = null; // BI_BALANCE表中字段名
	private String[] decAtParameter = null; // 控制要素字段名
	private String[] decAtParameterIndex = null; // 各个字段在List中的位置

	/**
	 * 1-based parameter positions of DATE columns, used by setStatementParameters to bind those
	 * values with setDate.
	 */
	private List trackDateIndex = null;
	private List balanceDateIndex = null;
	// 各指标分类表的解析类
	private BiImportPub biimportpub = null;
	// 存放参数
	private String projectCode = null; // 项目编码
	private String adjustCode = null; // 核算机构

	// 存放控制要素组成及解析等配置信息
	private GKConfig config = null;

	/**
	 * 完成指标追踪初始化的工作
	 * 
	 * @param connection
	 * @param tableData
	 * @throws BusinessException
	 */
	private void init(Connection connection, TableData tableData) throws BusinessException {

		this.conn = connection;
		// 字段
		this.trackParameter = BiImportPub.trackParameter;
		this.balanceParameter = BiImportPub.balanceParameter;
		this.decAtParameter = BiImportPub.decAtParameter;
		// 参数
		this.projectCode = tableData.getFieldValue("PROJECT_CODE");
		this.adjustCode = tableData.getFieldValue("ADJUST_CODE");
		System.out.println("BIImportApp.genTrackAndBal-处理项目:" + projectCode);
		this.biimportpub = new BiImportPub(connection);
		// An absent or empty ND defaults to the current calendar year.
		this.nd = tableData.getFieldValue("ND");
		if (this.nd == null || "".equals(this.nd)) {
			GregorianCalendar calendar = new GregorianCalendar();
			this.nd = String.valueOf(calendar.get(Calendar.YEAR));
		}

		// biLevel must be set before elementDecFlag, getGKConfig and any produceId call below or
		// later.
		this.biLevel = "003"; // 指标单据类型

		// 取参数
		this.adpTrack = GeneralFunc.getOption("OPT_CP_ADP_TRACK", "*"); // 付款管理方式
		this.cdpTrack = GeneralFunc.getOption("OPT_CP_CDP_TRACK", "*");// 按转帐或折扣付款
		this.atBiTrack = GeneralFunc.getOption("OPT_CP_BI_TRACK", "*");// 指标追踪设置

		// An empty result here makes produceDecVal throw later, on the combining path.
		this.decElementNames = this.biimportpub.elementDecFlag(this.biLevel, this.nd);
		// 取控制要素的组成及解析的配置
		config = this.getGKConfig(this.nd, this.biLevel);

	}

	/**
	 * Import entry point: init, query BI_IMPORT by the CONDITION field, append eight generated
	 * columns, split rows through discerption, build the date and element positions, then save
	 * each part that has data rows. prdcDecAtIndex reads nameValueIndex, so it must run after
	 * addNameValueToList has added its columns.
	 */
	public void genTrackAndBal(Connection connection, TableData tableData) throws BusinessException {
		// 初始化
		init(connection, tableData);
		// 构建查询bi_import的sql
		String sqlBuffer = BiImportPub.constructSelectBiImport(tableData.getFieldValue("CONDITION"),
				adjustCode);
		// 查询BI_IMPORT
		List recordBiImport = addNameValueToList(
				queryMultiRow(sqlBuffer.toString(), null, true),
				new String[] { "BI_TRACK_ID", "INPUT_GROUP_ID", "BI_TARGET_CODE", "TARGET_BALANCE_ID",
						"BI_BALANCE_ID", "BI_MONEY", "A_STATUS_CODE", "IS_CARRYDOWN" });
		// 不需要合并的追踪信息
		this.singleTrack = new ArrayList();
		// discerption puts the same header row at index 0 of both lists before sorting the data
		// rows.
		this.combineTrack = new ArrayList();

		// 判断合并与不合并的情况
		this.discerption(recordBiImport);

		// 保存数据参数字段对应的日期类型的字段位置信息
		this.trackDateIndex = this.produceDateIndex(trackParameter);
		// Positions follow the order of the column-name arrays from BiImportPub and are 1-based to
		// match JDBC parameter indexes.
		this.balanceDateIndex = this.produceDateIndex(balanceParameter);

		// 获得参照字段在追踪列表集合中的位置
		this.decAtParameterIndex = this.prdcDecAtIndex();

		// 保存信息
		if (singleTrack.size() > 1) {
			if (!saveSingleTrack()) {
				throw new BusinessException("保存单条记录及余额时出错！");
			}
		}

		if (combineTrack.size() > 1) {
			if (!saveCombineTrack()) {
				throw new BusinessException("保存合并的记录及余额时出错！");
			}
		}

		// Runs after both saves, receiving every imported row with its appended columns.
		this.biimportpub.processStockNo(recordBiImport, nd);
	}

	/**
	 * Deducts each selected import row from the newest uncarried balance matching its control
	 * elements, then writes one track row per import row with both balance IDs pointing at that
	 * balance.
	 */
	public void DecreaseBalance(Connection connection, TableData tableData) throws BusinessException {
		// 初始化
		init(connection, tableData);

		String sqlStr = tableData.getFieldValue("CONDITION"); // 条件

		// 查询参数
		this.projectCode = tableData.getFieldValue("PROJECT_CODE");
		this.adjustCode = tableData.getFieldValue("ADJUST_CODE");

		// 查询指标
		List recordBiImport = addNameValueToList(queryMultiRow(
				BiImportPub.constructSelectBiImport(sqlStr, adjustCode).toString(), null, true),
				new String[] { "BI_TRACK_ID", "INPUT_GROUP_ID", "BI_TARGET_CODE", "TARGET_BALANCE_ID",
						"BI_BALANCE_ID", "BI_MONEY", "A_STATUS_CODE", "IS_CARRYDOWN" });

		// 保存数据参数字段对应的日期类型的字段位置信息
		this.trackDateIndex = this.produceDateIndex(trackParameter);
		this.balanceDateIndex = this.produceDateIndex(balanceParameter);

		// 获得参照字段在追踪列表集合中的位置
		this.decAtParameterIndex = this.prdcDecAtIndex();

		String newBalId = ""; // 余额ID
		String[] decVals = null; // 控制要素值的组成

		this.combineTrack = new ArrayList();
		// Row 0 is the header; keeping it at index 0 lets produceDecVal treat combineTrack as a
		// one-row data set.
		this.combineTrack.add(recordBiImport.get(0));

		int posBalanceId_comb = Integer.parseInt((String) this.nameValueIndex.get("BI_BALANCE_ID"));
		int posTagetBalanceId_comb = Integer.parseInt((String) this.nameValueIndex.get("TARGET_BALANCE_ID"));

		// Each pass adds one data row at index 1, derives its key and removes it again, so
		// combineTrack holds only the header and the current row. produceDecVal also appends
		// another DECELEMENT_VAL column to the header and the row on every call.
		for (int i = 1; i < recordBiImport.size(); i++) {
			this.combineTrack.add(recordBiImport.get(i));
			ArrayList temp = (ArrayList) recordBiImport.get(i);
			// The first column is taken as the import ID that updateBibalance matches against
			// BI_IMPORT_ID.
			String importId = (String) temp.get(0);

			// 生成控制要素集合
			decVals = this.produceDecVal();
			// 取得控制值对应的余额ID
			newBalId = this.produceDecValId(decVals).get(decVals[0]).toString();

			// The same ID goes into both balance columns, so the track row points at the balance
			// being reduced.
			temp.set(posBalanceId_comb, newBalId);
			temp.set(posTagetBalanceId_comb, newBalId);

			// 修改源余额金额
			updateBibalance(importId, newBalId);

			// Removing the current row leaves the header alone at index 0 for the next pass.
			this.combineTrack.remove(1);
		}

		// 构建插入指标追踪sql
		String sql = BiImportPub.constructInsertBitrack();

		// 构建指标追踪参数集合，并将负值参照字段（即删除多余的"@"）进行处理
		this.trackParameter = BiImportPub.trackParameter;
		// removeAt below blanks "@" placeholders in the element columns of every data row before
		// the columns are picked.
		this.trackDateIndex = this.produceDateIndex(this.trackParameter);

		List parameters = this.produceParams(this.removeAt(recordBiImport), this.trackParameter);

		try {
			// executeInserts wraps failures in RuntimeException; this catch turns any of them into
			// a BusinessException naming the project code.
			this.executeInserts(sql, parameters, trackDateIndex);
		} catch (Exception ex) {
			throw new BusinessException("追减指标失败!,传递的项目代码为:" + projectCode);
		}

		this.biimportpub.processStockNo(recordBiImport, nd);
	}

	/**
	 * 合并指标保存
	 * 
	 * @return 保存成功返回true
	 * @throws BusinessException
	 */
	public boolean saveCombineTrack() throws BusinessException {

		// 生成控制要素组成
		String[] arrDecVal = this.produceDecVal();

		// 获取控制要素值的组成及对应的余额ID值
		Map decValIdMap = this.produceDecValId(arrDecVal);

		// 将参照字段中的"@"替换为""
		this.combineTrack = this.removeAt(this.combineTrack);

		// splitTrack needs the DECELEMENT_VAL column from produceDecVal and the key-to-ID map; it
		// returns rows for existing balances, first rows for new keys, and later rows for those
		// new keys, each list starting with the header.
		Object[] objs = this.splitTrack(decValIdMap);

		ArrayList arrTrack = (ArrayList) objs[0];
		ArrayList arrSingle = (ArrayList) objs[1];
		ArrayList arrMutil = (ArrayList) objs[2];

		// 预算分配集合大小
		int track_size = arrTrack.size();

		ArrayList[] ret = null;
		// Existing-balance rows are updated in chunks of at most 120 data rows, each prefixed by
		// the header, so each statement's IN list holds at most 120 IDs.
		int step = 120;
		if (track_size > 1) {
			if (track_size > step + 1) {// 分批更新

				ArrayList parentTrack = (ArrayList) arrTrack.get(0);
				// 集合大小
				int forSize = (track_size - 1) / step; // 循环次数
				int last = 0;
				// 最后一批的记录数
				last = (track_size - 1) % step;
				ret = new ArrayList[forSize + 1];

				int i = 0;
				for (; i < forSize; i++) {
					ret[i] = new ArrayList();
					ret[i].add(parentTrack);
					ret[i].addAll(1, arrTrack.subList(i * step + 1, (i + 1) * step + 1));
				}

				// When the data rows divide evenly, ret[forSize] stays null and the loop below
				// skips it.
				if (last != 0) {
					ret[i] = new ArrayList();
					ret[i].add(parentTrack);
					ret[i].addAll(1, arrTrack.subList(i * step + 1, track_size));
				}

				for (Object element : ret) {
					if (element != null) {
						this.updateDecCombineTrack((ArrayList) element);
					}
				}

			} else {

				// At most 120 data rows go through in a single call.
				this.updateDecCombineTrack(arrTrack);
			}

		}

		// New-key rows insert both a track row and a balance row; later rows for the same key
		// insert only track rows pointing at that new balance.
		if (arrSingle.size() > 1) {
			this.insertDecSingle(arrSingle, true);
		}

		if (arrMutil.size() > 1) {
			this.insertDecSingle(arrMutil, false);
		}

		return true;
	}

	/**
	 * Sums the varName amount per TARGET_BALANCE_ID over the data rows and returns the pairs ID,
	 * amount followed by the IDs alone, so the length is three times the number of distinct IDs.
	 * Example: rows (B1, 10), (B2, 5), (B1, 2.5) give [B1, 12.5, B2, 5, B1, B2] in HashMap order,
	 * length 6. Both halves come from the same unchanged map, so the pair order matches the order
	 * of the trailing IDs.
	 */
	public Object[] prdcParams(ArrayList dataList_d, String varName) {
		// 参数
		List tempList = null;
		List keyList = new ArrayList();
		Map<String, String> tempMap = new HashMap();
		String curKey = null;
		String curVal = null;
		double d_Bi_Money = 0;

		int posTargetBlcId = Integer.parseInt((String) this.nameValueIndex.get("TARGET_BALANCE_ID"));
		int posBi_Money = Integer.parseInt((String) this.nameValueIndex.get(varName));

		int dataSize = dataList_d.size();
		// 合并相同余额的金额字段值
		for (int j = 1; j < dataSize; j++) {
			ArrayList tempArray = (ArrayList) dataList_d.get(j);
			curKey = (String) tempArray.get(posTargetBlcId);
			curVal = (String) tempArray.get(posBi_Money);

			if (!tempMap.containsKey(curKey)) {
				tempMap.put(curKey, curVal);
			} else {
				// A repeated ID is summed as a double and stored back as its String.valueOf text;
				// a first occurrence keeps its original string.
				d_Bi_Money = Double.parseDouble((String) tempMap.get(curKey)) + Double.parseDouble(curVal);
				tempMap.put(curKey, String.valueOf(d_Bi_Money));
			}
		}
		// 将合并后集合中KEY及其对应的值存入新的集合中
		dataSize = tempMap.size();
		Iterator iter = null;
		Map.Entry entry = null;
		iter = tempMap.entrySet().iterator();
		// 将余额ID和数值存入list，并保存为object
		for (int i = 0; i < dataSize; i++) {
			entry = (Map.Entry) iter.next();
			curKey = (String) entry.getKey();
			curVal = (String) entry.getValue();
			keyList.add(curKey);
			keyList.add(curVal);
		}

		Object[] ret = keyList.toArray();
		tempList = new ArrayList(Arrays.asList(ret));
		Object[] retObj = tempMap.keySet().toArray();
		for (Object element : retObj) {
			tempList.add(element);
		}

		ret = tempList.toArray();

		return ret;
	}

	/**
	 * 合并指标追踪信息的更新数据方法
	 * 
	 * @param dataList_d
	 * @throws BusinessException
	 */
	public void updateDecCombineTrack(ArrayList dataList_d) throws BusinessException {
		// 参数由余额ID、金额组成的DECODE参数和余额ID组成的IN参数构成
		Object[] param_d = null;
		Object[] param_d2 = null;
		// 使用数据库类型为oracle，使用decode实现转换
		String sqlBiMoney = "";

		StringBuffer sql_d2 = new StringBuffer();
		StringBuffer sql_d3 = new StringBuffer();

		// 构建真实参数需要的参数集
		param_d = prdcParams(dataList_d, "BI_MONEY");
		// Each prdcParams result has 3k entries for k distinct target balances, so length / 3
		// gives k.
		String mdigit = param_d.length / 3 + "";
		Object[] temparam = null;
		temparam = prdcParams(dataList_d, "EXT_MONEY1");
		String mdigit2 = temparam.length / 3 + "";
		param_d2 = prdcParams(dataList_d, "EXT_MONEY2");
		String mdigit3 = param_d2.length / 3 + "";

		// 根据参数集合构建指标用sql
		sqlBiMoney = "UPDATE BI_BALANCE SET BI_MONEY = BI_MONEY + DECODE(BI_BALANCE_ID,"
				+ prdcParameterSql(Integer.parseInt(mdigit)) + "," + prdcParameterSql(Integer.parseInt(mdigit))
				+ ") WHERE BI_BALANCE_ID IN(" + prdcParameterSql(Integer.parseInt(mdigit)) + ")";
		// Each statement has 2k placeholders inside DECODE, read as search/result pairs of balance
		// ID and summed amount, and k in the IN list; for k = 2 it reads
		// DECODE(BI_BALANCE_ID,?,?,?,?) ... IN(?,?) and takes 6 parameters in the order prdcParams
		// builds them.
		sql_d2 = sql_d2
				.append("UPDATE BI_BALANCE SET EXT_MONEY1 = EXT_MONEY1 + DECODE(BI_BALANCE_ID,"
						+ prdcParameterSql(Integer.parseInt(mdigit2)) + "," + prdcParameterSql(Integer.parseInt(mdigit2))
						+ ") WHERE BI_BALANCE_ID IN(" + prdcParameterSql(Integer.parseInt(mdigit2)) + ")");
		sql_d3 = sql_d3
				.append("UPDATE BI_BALANCE SET EXT_MONEY2 = EXT_MONEY2 + DECODE(BI_BALANCE_ID,"
						+ prdcParameterSql(Integer.parseInt(mdigit3)) + "," + prdcParameterSql(Integer.parseInt(mdigit3))
						+ ") WHERE BI_BALANCE_ID IN(" + prdcParameterSql(Integer.parseInt(mdigit3)) + ")");

		// 更新指标余额表
		try {
			// The three updates run in sequence on the same connection; an SQLException from any
			// of them is logged and rethrown as BusinessException.
			DBHelper.executeUpdate(this.conn, sqlBiMoney, param_d);
			DBHelper.executeUpdate(this.conn, sql_d2.toString(), temparam);
			DBHelper.executeUpdate(this.conn, sql_d3.toString(), param_d2);
		} catch (SQLException e) {
			logger.error("合并指标时出错！", e);
			throw new BusinessException("合并指标时出错！");
		}

		// 构建插入指标追踪sql
		String sql = BiImportPub.constructInsertBitrack();

		// 构建指标追踪参数集合
		List parameters = this.produceParams(dataList_d, trackParameter);

		// 将部分数据插入指标追踪表中
		try {
			// The chunk's track rows are inserted only after its balances were updated.
			this.executeInserts(sql, parameters, trackDateIndex);
		} catch (Exception ex) {
			logger.error("合并的情况下保存track时出错！", ex);
			throw new BusinessException("合并的情况下保存track时出错！");
		}

	}

	/**
	 * 将分组后的记录再分成单体的和合并的两种情况
	 * 
	 */
	public Object[] splitTrack(Map decValIdMap) throws BusinessException {
		Object[] ret = new Object[3];
		List arrTrack = new ArrayList();
		List arrSingle = new ArrayList();
		List arrMulti = new ArrayList();
		String curKey = null;
		ArrayList trackArray = null;
		ArrayList temp = null;

		// DECELEMENT_VAL exists only after produceDecVal has run; without it parseInt receives
		// null and throws.
		int posDecKey = Integer.parseInt((String) this.nameValueIndex.get("DECELEMENT_VAL"));
		int posBalanceId = Integer.parseInt((String) this.nameValueIndex.get("BI_BALANCE_ID"));
		int posTagetBalanceId = Integer.parseInt((String) this.nameValueIndex.get("TARGET_BALANCE_ID"));
		int posBi_Money = Integer.parseInt((String) this.nameValueIndex.get("BI_MONEY"));

		String curVal = null;
		Map tmpBalanceId = new HashMap();
		// Positions in arrSingle start at 1 because index 0 is the header; tmpBalanceId maps each
		// new key to the position of its first row.
		int posTmpBbList = 1;
		String oldVal = null;
		String curTrackMoney = null;

		// All three lists share the same header object.
		arrTrack.add(this.combineTrack.get(0));
		arrSingle.add(this.combineTrack.get(0));
		arrMulti.add(this.combineTrack.get(0));
		int dataSize = this.combineTrack.size();
		for (int i = 1; i < dataSize; i++) {
			temp = (ArrayList) this.combineTrack.get(i);
			curKey = (String) temp.get(posDecKey);
			// 是原来就存在的余额数据直接更新后进行追踪
			if (decValIdMap.containsKey(curKey)) {
				trackArray = (ArrayList) temp;
				// 使用已有的余额ID作为目标余额ID
				trackArray.set(posTagetBalanceId, decValIdMap.get(curKey));
				arrTrack.add(trackArray);
			} else if (!tmpBalanceId.containsKey(curKey)) {
				tmpBalanceId.put(curKey, String.valueOf(posTmpBbList));
				posTmpBbList++;

				// 生成单体余额记录
				TableData td = new TableData();
				td.setField("NO_FIELD", "BI_BALANCE");
				// A fresh BI_BALANCE number; the first row of a new key carries it as both balance
				// and target ID, so inserting that row in insertDecSingle creates the balance.
				String decMorBlcID = produceId(td);
				// 保存部分中记录对应的未拆分的余额ID
				temp.set(posTagetBalanceId, decMorBlcID);
				temp.set(posBalanceId, decMorBlcID);

				arrSingle.add(temp);
			} else {
				// 需要合并的记录信息

				// 定位生成的单个余额的位置
				trackArray = (ArrayList) arrSingle.get(Integer.parseInt((String) tmpBalanceId.get(curKey)));

				// 计算更新单个余额的金额
				oldVal = (String) trackArray.get(posBi_Money);
				curTrackMoney = (String) temp.get(posBi_Money);
				curVal = String.valueOf(Double.parseDouble(oldVal) + Double.parseDouble(curTrackMoney));
				// 更新余额记录集合中单个余额部分的金额
				trackArray.set(posBi_Money, curVal);
				// 更改记录对应的未分割的余额ID值
				temp.set(posTagetBalanceId, (String) trackArray.get(posBalanceId));
				arrMulti.add(temp);// 存放需要合并的数据
			}
		}

		ret[0] = arrTrack;
		ret[1] = arrSingle;
		ret[2] = arrMulti;
		return ret;
	}

	/**
	 * Builds the SQL expression joining the columns in strDecElementNames, each null shown as '@'
	 * and separated by '#', the same conventions produceDecVal uses for keys. For names A and B it
	 * gives NVL(A, '@') || '#' || NVL(B, '@'). strDecElementNames is set by produceDecVal, so
	 * calling this earlier throws NullPointerException.
	 */
	public String prdcParaSql() {

		StringBuffer oParaSql = new StringBuffer();

		// 获得组成控制要素值连接字符串的sql
		int elementSize = strDecElementNames.length;
		for (int i = 0; i < elementSize; i++) {
			oParaSql.append(" NVL(");
			oParaSql.append(strDecElementNames[i]);
			oParaSql.append(", '@') ");

			if (i != elementSize - 1) {
				oParaSql.append("|| '#' ||");
			}
		}

		return oParaSql.toString();
	}

	/**
	 * Returns para_c comma-separated "?" placeholders, e.g. 3 gives "?,?,?"; zero yields no
	 * placeholders.
	 */
	public String prdcParameterSql(int para_c) {
		// 构建对应的占位符
		StringBuffer placeholdersBuffer = new StringBuffer();
		// 生成与传递的控制要素组成的数组相对应的个数的占位符
		for (int i = 0; i < para_c; i++) {
			placeholdersBuffer.append("?");
			if (i != para_c - 1) {
				placeholdersBuffer.append(",");
			}
		}

		return placeholdersBuffer.toString();
	}

	/**
	 * 根据控制要素组成并查找对应的BI_BALANCE_ID
	 * 
	 * @param param
	 * @return
	 * @throws BusinessException
	 */
	public Map produceDecValId(String[] param) throws BusinessException {
		// Oracle allows at most 1000 expressions in an IN list, so longer arrays recurse: 2500
		// keys are looked up as 1000, then 1500, which splits again into 1000 and 500, and the
		// maps are merged.
		if (param.length > 1000) { // IN列表最多1000项，分组查询
			Map decValIdMap = this.produceDecValId(Arrays.copyOfRange(param, 0, 1000));
			decValIdMap.putAll(this.produceDecValId(Arrays.copyOfRange(param, 1000, param.length)));
			return decValIdMap;
		}

		StringBuffer toSql = new StringBuffer();
		List queryList = null;
		Map decValIdMap = new HashMap();// 最终返回的Map集合对象，Key是控制组成，Value是余额ID

		// bi余额等级
		String biLevelT1 = this.biLevel.substring(1);
		// 参数SQL
		String paraSql = this.prdcParaSql();
		// 占位符
		String placeholders = this.prdcParameterSql(param.length);
		// 参数
		Object[] parameter = new Object[param.length + 1];
		// nd fills the ND placeholder and the keys follow in the IN list, matching the order of
		// the built SQL.
		parameter[0] = nd;
		System.arraycopy(param, 0, parameter, 1, param.length);

		toSql.append("SELECT ");
		toSql.append(paraSql);
		toSql.append(" DEC_VAL, ");
		toSql.append("BI_BALANCE_ID FROM BI_BALANCE WHERE ND = ?");
		// BI_LEVEL is written inline from biLevel without its first character, so "003" becomes
		// '03'.
		toSql.append(" AND IS_CARRYDOWN = '0' AND BI_LEVEL = '");
		toSql.append(biLevelT1);
		toSql.append("' AND ");
		toSql.append(paraSql);
		toSql.append(" IN (");
		toSql.append(placeholders);
		toSql.append(")");

		// isUpdate is false, so nameValueIndex, which describes the import rows, stays intact; the
		// result's header row is skipped below.
		queryList = this.queryMultiRow(toSql.toString(), parameter, false);

		List arrVals = new ArrayList();
		String curKey = null;
		String curVal = null;

		int dataSize = queryList.size();
		for (int i = 1; i < dataSize; i++) {
			arrVals = (ArrayList) queryList.get(i);
			curKey = (String) arrVals.get(0);
			curVal = (String) arrVals.get(1);
			// When several balances share a key, compareId keeps the ID with the larger numeric
			// third part.
			if (!decValIdMap.containsKey(curKey)) {
				decValIdMap.put(curKey, ((String) arrVals.get(1)));
			} else {
				String curNewVal = null;

				curNewVal = this.compareId((String) decValIdMap.get(curKey), curVal);

				decValIdMap.put(curKey, curNewVal);
			}
		}

		return decValIdMap;

	}

	/**
	 * 比较两个余额ID的最大的一个并返回
	 * 
	 * @param idVal1
	 * @param idVal2
	 * @return
	 */
	public String compareId(String idVal1, String idVal2) {

		// Both IDs need at least three "_"-separated parts with a numeric third, e.g. X_Y_17
		// against X_Y_9 returns the first; ties return idVal2.
		String[] idVal1s = idVal1.split("_");
		String[] idVal2s = idVal2.split("_");

		// 对余额ID大小的比较是获取自编号后的值
		String num1 = idVal1s[2];
		String num2 = idVal2s[2];

		// 数值比较
		if (Integer.parseInt(num1) > Integer.parseInt(num2)) {
			return idVal1;
		} else {
			return idVal2;
		}
	}

	/**
	 * 获得控制要素的组成
	 * 
	 * @return
	 * @throws BusinessException
	 */
	public String[] produceDecVal() throws BusinessException {

		// 存放控制要素内容的字符串
		StringBuffer decValString = new StringBuffer();
		// return返回的数组对象，用于存放处理过的控制要素值
		String decValReturn = null;
		String[] decValArrary = null;

		// Stores the array in the field prdcParaSql reads, so this call must precede
		// produceDecValId.
		strDecElementNames = (String[]) this.decElementNames.toArray(new String[0]);
		int eleSize = strDecElementNames.length;

		if (eleSize == 0) {
			throw new BusinessException("请为此种单据设置一个或多个核销要素!");
		}

		List orignalList = null;
		int size = this.combineTrack.size();
		// 合并各控制要素的值
		for (int i = 0; i < size; i++) {
			// Every pass reads index 0 and then moves that row to the end, rotating the list;
			// after size passes each row was handled once and the original order is back.
			orignalList = (ArrayList) this.combineTrack.get(0);
			// 如果第一行表头添加公共控制要素的表头
			if (i == 0) {
				orignalList.add("DECELEMENT_VAL");
				// 获得nameVlaueIndex集合的Size
				int pos = this.nameValueIndex.size();
				this.nameValueIndex.put("DECELEMENT_VAL", String.valueOf(pos));
				this.combineTrack.add(orignalList);
				this.combineTrack.remove(0);
				continue;
			}

			StringBuffer decVal = new StringBuffer();
			// 合并每一个控制要素的值
			for (int j = 0; j < eleSize; j++) { // 从控制要素的集合中取要素，而不是从项目的累计要素集合中取
				String fieldVal = (String) orignalList.get(Integer.parseInt((String) this.nameValueIndex
						.get(strDecElementNames[j])));
				// 根据控制要素的类型的结构拼写值
				String ctrlFieldValue = getCtrlFieldValue(strDecElementNames[j], fieldVal);
				// A missing value, or the text "null", becomes "@", the same placeholder NVL uses
				// in prdcParaSql; elements A and B with values 11 and null give the key 11#@.
				if (ctrlFieldValue == null || "null".equals(ctrlFieldValue)) {
					decVal.append("@");
				} else {
					decVal.append(ctrlFieldValue);
				}

				// 是否是要素中的最后一个，不是就在要素后面加入控制要素间的连接字符
				if (j != eleSize - 1) {
					decVal.append("#");
				} else {
					orignalList.add(decVal.toString());

					// 保存操作数据
					this.combineTrack.add(orignalList);
					this.combineTrack.remove(0);// 删除0号，则后面的上移到0号，从0号继续添加

					// The key is already stored in the row, so only decValString gets the "^"
					// separator, and not after the last row.
					if (i != size - 1) {
						decVal.append("^");
					}

					decValString.append(decVal);
				}
			}
		}

		decValReturn = decValString.toString();
		decValArrary = decValReturn.split("\\^");
		Iterator iter = Arrays.asList(decValArrary).iterator();
		// 取得最终的数值
		Set tempSet = new HashSet();
		while (iter.hasNext()) {
			tempSet.add(iter.next());
		}

		return (String[]) tempSet.toArray(new String[0]);
	}

	/**
	 * 获得参数中时间类型数据所在的位置
	 * 
	 * @param parameter
	 *            字符串数组参数包括各表中字段名称
	 * @return List 由日期类型的字段在段集合中的位置（从1开始）构成集合
	 */
	public List produceDateIndex(String[] parameter) {
		// 存放日期类型的字段位置
		List dateIndex = new ArrayList();

		// Any name containing DATE counts; e.g. [ID, INPUT_DATE, MONEY] gives ["2"].
		int parameterSize = parameter.length;// 参数个数
		// 获得时间类型的字段在段集合中的位置
		for (int i = 0; i < parameterSize; i++) {
			// 删选出其中包含"DATE"字符串的字段
			if (parameter[i].lastIndexOf("DATE") != -1) {
				// 加入集合中，索引从1开始
				dateIndex.add(String.valueOf(i + 1));
			}
		}

		return dateIndex;
	}

	/**
	 * 如果不需要合并指标保存
	 * 
	 * @return 保存成功返回true
	 * @throws BusinessException
	 */
	public boolean saveSingleTrack() throws BusinessException {

		// 为需要插入的追踪数据添加控制要素对应的余额ID值
		this.singleTrack = this.addBalanceId(this.singleTrack);

		// 构建插入指标追踪sql
		String sql_track = BiImportPub.constructInsertBitrack();
		String sql_balance = BiImportPub.constructInsertBibalance();
		// 构建指标追踪参数集合，并将负值参照字段（即删除多余的"@"）进行处理
		this.singleTrack = this.removeAt(this.singleTrack);
		List params_track = this.produceParams(this.singleTrack, trackParameter);
		List params_balance = this.produceParams(this.singleTrack, balanceParameter);

		// 将部分数据插入指标追踪表中
		try {
			// Track rows are batched before balance rows; both come from the same rows, each
			// picking its own columns.
			this.executeInserts(sql_track, params_track, trackDateIndex);
			this.executeInserts(sql_balance, params_balance, balanceDateIndex);

		} catch (Exception ex) {
			// executeInserts' RuntimeException is caught and rethrown as BusinessException, so
			// this method returns true or throws, never false.
			logger.error("保存单条时出错！", ex);
			throw new BusinessException("保存单条时出错！");
		}
		return true;
	}

	/**
	 * 对参照字段中有"@"的进行处理
	 * 
	 * @param list
	 *            追踪记录集合的数据集合
	 * @return List ""替换"@"后的集合
	 */
	public List removeAt(List list) {
		ArrayList tempArray = null;

		int recordSize = list.size();// 记录个数
		for (int i = 1; i < recordSize; i++) {
			tempArray = (ArrayList) list.get(i);
			int atSize = this.decAtParameterIndex.length;// 参数大小

			// 将"@"替换为""
			for (int j = 0; j < atSize; j++) {
				// Compares cell text exactly; a null cell at these positions throws
				// NullPointerException, and decAtParameterIndex must first come from
				// prdcDecAtIndex. The list is changed in place and returned.
				if (((String) tempArray.get(Integer.parseInt(this.decAtParameterIndex[j]))).equals("@")) {
					tempArray.set(Integer.parseInt(this.decAtParameterIndex[j]), "");
				}
			}
		}
		return list;

	}

	/**
	 * 获得控制要素各核销字段在记录集合中的位置
	 * 
	 * @return String[] 存放核销字段在记录集合中的位置
	 */
	public String[] prdcDecAtIndex() {
		// 控制要素字段个数
		int posSize = this.decAtParameter.length;
		// 核销字段位置的数组
		String[] indexArray = new String[posSize];

		// 获得在集合中的位置信息
		for (int i = 0; i < posSize; i++) {
			// A name missing from nameValueIndex leaves null here, which removeAt's parseInt
			// rejects.
			indexArray[i] = (String) this.nameValueIndex.get(this.decAtParameter[i]);
		}
		return indexArray;
	}

	/**
	 * @param Array
	 *            合并的情况下需要不合并处理的部分数据
	 * @param isSingle
	 *            是否同时插入余额记录
	 * @throws BusinessException
	 */
	public void insertDecSingle(ArrayList Array, boolean isSingle) throws BusinessException {

		// 构建插入预算追踪sql
		String sql_track = BiImportPub.constructInsertBitrack();
		List params_track = this.produceParams(Array, trackParameter);
		String sql_balance = null;
		List params_balance = null;
		if (isSingle) {
			// 构建插入指标余额sql

			sql_balance = BiImportPub.constructInsertBibalance();
			// Balance values pass through getCtrlFieldValue, which cuts element codes to their
			// configured balance level; track values are stored uncut.
			params_balance = this.produceBalanceParams(Array, balanceParameter);

		}
		// 将部分数据插入指标追踪表中
		try {
			this.executeInserts(sql_track, params_track, trackDateIndex);

			if (isSingle) {
				this.executeInserts(sql_balance, params_balance, balanceDateIndex);
			}
		} catch (Exception ex) {
			logger.error("合并的情况下保存单条时出错！", ex);
			throw new BusinessException("合并的情况下保存单条时出错！");
		}

	}

	/**
	 * 为需要插入的追踪数据生成并填写余额ID
	 * 
	 * @param bidata
	 *            由特定类型单据的各控制要素和固定值合并组成的二维集合
	 */
	public List addBalanceId(List bidata) throws BusinessException {

		TableData td = new TableData();
		String balanceId = "";

		int posTagetBalanceId = Integer.parseInt((String) this.nameValueIndex.get("TARGET_BALANCE_ID"));
		int posBalanceId = Integer.parseInt((String) this.nameValueIndex.get("BI_BALANCE_ID"));

		ArrayList tempArray = null;

		int dataSize = bidata.size();
		// 在追踪数据中增加余额ID
		for (int j = 1; j < dataSize; j++) {
			// 生成余额编号
			td = new TableData();
			td.setField("NO_FIELD", "BI_BALANCE");
			// Each data row gets its own new ID, so no two single rows share a balance.
			balanceId = produceId(td);
			tempArray = (ArrayList) bidata.get(j);
			// 将余额ID放到对应的目标余额id和余额id处
			tempArray.set(posTagetBalanceId, balanceId);
			tempArray.set(posBalanceId, balanceId);
		}
		return bidata;
	}

	/**
	 * 将List中的数据加入表中
	 * 
	 * @param sql
	 *            String 字段插入sql
	 * @param param
	 *            List 组成字段参数的数据集合,因为是二维的，所以第二维是List
	 * @param dateIndex
	 *            List 日期类型参数的位置
	 * @throws Exception
	 */
	public int executeInserts(String sql, List param, List dateIndex) throws Exception {
		int update = 0;
		PreparedStatement ps = null;
		try {
			ps = this.conn.prepareStatement(sql);
			// Each row of param becomes one batch entry, and the returned count is the row count,
			// not the driver's update counts; with no rows the SQL runs once without parameters.
			if ((null != param) && (param.size() > 0)) {
				int dataSize = param.size();
				for (int j = 0; j < dataSize; j++) {
					// 给SQL赋参数
					setStatementParameters(ps, ((ArrayList) param.get(j)).toArray(), dateIndex);
					ps.addBatch();
				}
				ps.executeBatch();

				update = param.size();
			} else {
				// 执行SQL
				update = ps.executeUpdate();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Failures are logged and rethrown unchecked; callers catch Exception to convert them
			// to BusinessException.
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(null, ps, null);
		}
		return update;
	}

	/**
	 * 生成要插入数据的参数集合
	 * 
	 * @param bidata
	 *            List bi_import中数据集合
	 * @param parameter
	 *            String [] 参数集合
	 * @return List 参数集合
	 */
	public List produceParams(List bidata, String[] parameter) {
		ArrayList temp = new ArrayList();
		List tempList = null;
		List paramList = new ArrayList();
		int posBi_Money = 0;

		int dataSize = bidata.size();
		// 按数据集合中记录个数循环
		for (int j = 1; j < dataSize; j++) {
			tempList = new ArrayList();
			// 取得一行数据
			temp = (ArrayList) bidata.get(j);
			int columnSize = parameter.length;
			// 按数据参数的个数循环
			for (int i = 0; i < columnSize; i++) {
				// Values are picked by column name in the order of parameter, matching the
				// insert's placeholders, e.g. [BI_TRACK_ID, BI_MONEY] gives each row [its track
				// ID, its amount]; a name absent from nameValueIndex makes parseInt throw.
				posBi_Money = Integer.parseInt((String) nameValueIndex.get(parameter[i]));

				tempList.add(temp.get(posBi_Money));
			}

			paramList.add(tempList);
		}
		return paramList;
	}

	/**
	 * 生成要插入余额表数据的参数集合
	 * 
	 * @param bidata
	 *            List bi_import中数据集合
	 * @param parameter
	 *            String [] 参数集合
	 * @return List 参数集合
	 */
	public List produceBalanceParams(List bidata, String[] parameter) {
		ArrayList temp = new ArrayList();
		List tempList = null;
		List paramList = new ArrayList();
		int posBi_Money = 0;

		int dataSize = bidata.size();
		// 按数据集合中记录个数循环
		for (int j = 1; j < dataSize; j++) {
			tempList = new ArrayList();
			// 取得一行数据
			temp = (ArrayList) bidata.get(j);
			int columnSize = parameter.length;
			// 按数据参数的个数循环
			for (int i = 0; i < columnSize; i++) {
				posBi_Money = Integer.parseInt((String) nameValueIndex.get(parameter[i]));
				Object value = temp.get(posBi_Money);
				// toString is called on every cell, so none of the selected cells may be null.
				value = getCtrlFieldValue(parameter[i], value.toString());
				tempList.add(value);
			}

			paramList.add(tempList);
		}
		return paramList;
	}

	/**
	 * 根据情况判断是否需要合并
	 * 
	 * @param list
	 *            List 指标记录集合
	 * @throws BusinessException
	 */
	public void discerption(List list) throws BusinessException {

		ArrayList tempArray = new ArrayList();
		tempArray = (ArrayList) list.get(0);

		this.singleTrack.add(tempArray);
		this.combineTrack.add(tempArray);

		// 获得支付方式所在的位置
		int payTypePos = tempArray.indexOf("PAYTYPE_CODE");
		// 获得管理方式所在的位置
		int manegementPos = tempArray.indexOf("MANAGE_CODE");

		// 判断是否需要合并
		int dataSize = list.size();
		for (int i = 1; i < dataSize; i++) {
			tempArray = (ArrayList) list.get(i);
			// 指标单据类型为001或002时按指标追踪设置区分
			if (biLevel.equals("001") || biLevel.equals("002")) {
				if (atBiTrack.equals("1")) {
					this.singleTrack.add(tempArray);
				} else {
					this.combineTrack.add(tempArray);
				}

			} else {
				String strPaytypeCode = (String) tempArray.get(payTypePos);// 取得付款方式

				String strManagementCode = (String) tempArray.get(manegementPos);// 取得管理方式

				// 生成Track记录集合以及对应余额记录集合
				String substr = strPaytypeCode.substring(0, 2);// 取付款方式前两位

				if (substr.equals("01")) {
					// 普通付款方式
					if (this.isSingle(this.adpTrack, strManagementCode)) {
						this.singleTrack.add(tempArray);
					} else {
						this.combineTrack.add(tempArray);
					}
				} else if (substr.equals("02")) {
					// 转账或折扣付款
					if (this.isSingle(this.cdpTrack, strManagementCode)) {
						this.singleTrack.add(tempArray);
					} else {
						this.combineTrack.add(tempArray);
					}
				} else {
					throw new BusinessException("没有这种类型的支付方式：" + strPaytypeCode);
				}
			}
		}

	}

	/**
	 * Decides from a numeric option whether a row is tracked alone: 0 never, 1 always, 2 only for
	 * management code 02, 3 only for 01, any other number always. E.g. option 2 with code 01
	 * returns false, so the row goes to combineTrack. A non-numeric option makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public boolean isSingle(String flagT1, String flag) {
		int m = Integer.valueOf(flagT1);
		switch (m) {
		case 0: // 不分开跟踪单据
			return false;
		case 1:
			return true;
		case 2:
			if (flag.equals("02")) {
				return true;
			}
			return false;
		case 3:
			if (flag.equals("01")) {
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * 对现有各个记录加上追踪ID、录入组ID、余额ID等字段的值，并作为新的列加入原各记录的集合后面
	 * 
	 * @param list
	 *            List BI_IMPORT中指标数据集合
	 * @return 返回加上新增字段的各个记录集合
	 * @throws BusinessException
	 */
	public List addNameValueToList(List list, String[] strNameValue) throws BusinessException {
		ArrayList tempArray = new ArrayList();
		// 生成录入组编号
		TableData td = new TableData();
		// One input group ID is generated per call and shared by every row.
		td.setField("NO_FIELD", "INPUT_GROUP_ID");
		String input_group_id = produceId(td);
		int tempArraySize = strNameValue.length;

		tempArray = (ArrayList) list.get(0);
		// 取得本位币所在的位置
		int biMoneyPos = tempArray.indexOf("CUR_MONEY");

		// 获得nameVlaueIndex集合的Size
		int pos = this.nameValueIndex.size();
		// 保存新增的表头，和对应的表头号
		for (int i = 0; i < tempArraySize; i++) {
			tempArray.add(strNameValue[i]);
			this.nameValueIndex.put(strNameValue[i], String.valueOf(pos));
			pos++;
		}

		String bi_money = null;
		ArrayList temp = null;
		int dataSize = list.size();
		// 为每一个数据加上新增字段的值
		for (int j = 1; j < dataSize; j++) {
			temp = (ArrayList) list.get(j);

			// 取得本位币的值
			bi_money = (String) temp.get(biMoneyPos);

			// 生成追踪记录编号
			td = new TableData();
			td.setField("PROJECT_CODE", this.projectCode);
			td.setField("NO_FIELD", "BI_TRACK_ID");
			// SEQU is the 1-based data row number, passed with PROJECT_CODE to constructBiTrackId.
			td.setField("SEQU", String.valueOf(j));
			// 为原值作添加
			temp.add(this.produceId(td));
			temp.add(input_group_id);
			temp.add("01");
			temp.add("@");
			temp.add("@");
			// 存入本位币的值
			temp.add(bi_money);
			temp.add("3");
			temp.add("0");
		}

		return list;
	}

	/**
	 * 获得本处理中需要的各ID
	 * 
	 * @return
	 * @throws BusinessException
	 */
	public String produceId(TableData td) throws BusinessException {
		String field = td.getFieldValue("NO_FIELD");

		String id = null;

		NumTool numTool = new NumTool();
		String noTableName = "";

		// 需根据单据类型的不同取编号
		if (this.biLevel.equals("001")) {
			noTableName = "BI_ABI_XXX";
		} else if (this.biLevel.equals("002")) {
			noTableName = "BI_TBI_XXX";
		} else if (this.biLevel.equals("003")) {
			noTableName = "BI_DBI_XXX";
		} else {
			throw new BusinessException("没有这种指标单据要素类型：" + this.biLevel);
		}

		// A NO_FIELD other than these three returns null.
		if (field.equals("INPUT_GROUP_ID")) {
			id = numTool.getNo(noTableName, "INPUT_GROUP_ID", new TableData());
		} else if (field.equals("BI_TRACK_ID")) {
			id = this.biimportpub.constructBiTrackId(td);
		} else if (field.equals("BI_BALANCE")) {
			id = new AutoNum().getNum("BI_BALANCE", null, null, new TableData());
		}

		return id;

	}

	/**
	 * 使用指定的sql查询，返回多行记录，需要时同时更新字段名与位置的对应关系
	 * 
	 * @param sql
	 *            String 拼写好的查询sql
	 * @return List 第一行为字段名称，其后为各行数据的二维集合
	 */
	public List queryMultiRow(String sql, Object[] param, boolean isUpdate) {
		// 通过查询取得的值集合
		List dataList = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		// Only callers passing isUpdate true reset nameValueIndex; positions are 0-based, and a
		// repeated column name keeps its last position.
		if (isUpdate) {
			this.nameValueIndex = new HashMap();
		}

		dataList = new ArrayList();
		Object objContent = "";

		try {
			statement = this.conn.prepareStatement(sql);
			if ((null != param) && (param.length > 0)) {
				this.setStatementParameters(statement, param, null);
			}
			resultSet = statement.executeQuery();

			List referenceList = new ArrayList();// 存放字段名称

			// 取得字段名称
			ResultSetMetaData meta = resultSet.getMetaData();
			int columnCount = meta.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				// 取字段名称
				String columnname = meta.getColumnName(i);
				if (isUpdate) {
					this.nameValueIndex.put(columnname, String.valueOf(i - 1));// 对应字段名称和它对应的位置
				}
				referenceList.add(columnname);
			}
			dataList.add(referenceList);

			// 生成数据集合
			while (resultSet.next()) {
				List referenceListt = new ArrayList();
				for (int i = 1; i <= columnCount; i++) {
					// Every column is read with getString, so numbers and dates arrive as text;
					// amounts are later parsed with Double.parseDouble and dates through
					// getDateStr.
					objContent = resultSet.getString(i);
					referenceListt.add(objContent);
				}
				dataList.add(referenceListt);
			}
		} catch (SQLException e) {
			logger.error(sql, e);
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(null, statement, resultSet);
		}

		return dataList;
	}

	private void setStatementParameters(PreparedStatement statement, Object[] param, List dateIndex)
			throws SQLException {
		for (int i = 0; i < param.length; i++) {
			Object obj = param[i];
			if (null == obj) {
				// 给一个类型
				statement.setNull(i + 1, java.sql.Types.CHAR);
			} else {
				// dateIndex holds 1-based positions as strings, so i + 1 is converted before
				// lookup; the text before the first space must then parse with Date.valueOf as
				// yyyy-[m]m-[d]d.
				if ((dateIndex != null) && (dateIndex.contains(String.valueOf(i + 1)))) {
					statement.setDate(i + 1, Date.valueOf(this.getDateStr(obj.toString())));
				} else {
					statement.setObject(i + 1, obj);
				}
			}
		}
	}

	/**
	 * 从字符串中取得日期字符串
	 * 
	 * @param dateStr
	 * @return
	 */
	private String getDateStr(String dateStr) {
		String str = null;
		if (dateStr != null) {
			// Splitting on a single space keeps the leading date part of a value that also carries
			// a time.
			String[] arStr = dateStr.split(" ");
			str = arStr[0];
		}
		return str;
	}

	/**
	 * 根据要素编码、具体代码获取对应的控制值
	 * 
	 * @param elemCode
	 * @param values
	 * @return
	 */
	public String getCtrlFieldValue(String elemCode, String values) {
		String retVal = "";
		String fieldCode = "";
		int lvlnum = 0;
		int ctlength = 0; // 控制要素长度
		retVal = values;

		// 从配置中取要素的生成余额级次
		Iterator it = this.config.getDecFieldNames().iterator();
		while (it.hasNext()) {
			fieldCode = (String) it.next();
			if (fieldCode.equalsIgnoreCase(elemCode)) {
				lvlnum = this.config.getGenBalanceLevel(fieldCode);
				break;
			}
		}

		// For example, level 2 with segment lengths 2, 2 and 3 cuts 110101 to 1101, and Math.min
		// keeps a shorter value whole; level 0 or an element absent from the config leaves the
		// value unchanged.
		if (lvlnum > 0 && values != null) { // 按级次截取要素值
			// The element's LEVEL_ID names the option whose value holds the per-level code
			// lengths.
			String lvlCode = (String) DBHelper.queryOneValue(
					"SELECT LEVEL_ID FROM MA_CP_ELEMENT_CONFIG WHERE ELEMENT_CODE=?", new String[] { fieldCode });

			ctlength = this.getCtrlLength(GeneralFunc.getOption(lvlCode), lvlnum);
			retVal = values.substring(0, Math.min(ctlength, values.length()));
		}
		return retVal;
	}

	// 根据业务类型取对应的控制要素配置信息
	public GKConfig getGKConfig(String nd, String typecode) {
		GKConfig gkcfg = null;

		String sCfgSql = "select * from MA_CP_BILL_ELEMENT a where a.BILL_TYPE_CODE=? and a.ND=? ";
		Delta delta = DBHelper.queryToDelta(this.conn, sCfgSql, new String[] { typecode, nd });
		// No configuration rows give a null config, which getCtrlFieldValue later dereferences.
		if (delta.isEmpty()) {
			return gkcfg;
		} else {
			gkcfg = new DefaultGKConfig(delta);
		}
		return gkcfg;
	}

	// 根据给定的级次，累加每一级的组成长度，得到要素要截取的总长度
	private int getCtrlLength(String optionVal, int levelnum) {
		String[] gen = null;
		int rtl = 0;
		gen = StringTools.split2(optionVal, "-");
		int ia = gen.length;
		// A level beyond the number of segments is capped; with segments 2, 2 and 3, level 5 gives
		// 7.
		if (levelnum > ia) {
			levelnum = ia;
		}
		for (int i = 0; i < levelnum; i++) {
			rtl += Integer.parseInt(gen[i]);
		}
		return rtl;
	}

	// 更新预算余额： BI_MONEY = BI_MONEY - CUR_MONEY
	private void updateBibalance(String bi_importId, String bi_balanceId) throws BusinessException {
		int rows = 0;
		StringBuffer sb = new StringBuffer();

		// --指标减少，扣减余额--
		sb = sb.append("UPDATE BI_BALANCE SET BI_MONEY = BI_MONEY - (SELECT CUR_MONEY  ");
		sb = sb.append(" FROM BI_IMPORT WHERE BI_IMPORT_ID = ? ),");
		// 更新扩展金额1、2
		sb = sb.append(" EXT_MONEY1=EXT_MONEY1-(SELECT EXT_MONEY1 ");
		sb = sb.append(" FROM BI_IMPORT WHERE BI_IMPORT_ID = ? ),");
		sb = sb.append(" EXT_MONEY2=EXT_MONEY2-(SELECT EXT_MONEY2 ");
		sb = sb.append(" FROM BI_IMPORT WHERE BI_IMPORT_ID = ? )");

		sb = sb.append(" WHERE BI_BALANCE_ID = ?");
		// The row changes only when BI_MONEY minus the seven listed amount columns is at least the
		// import's CUR_MONEY, less a 0.000001 tolerance for rounding; otherwise no row is updated.
		sb = sb.append(" AND BI_MONEY-BI_ASSIGN_MONEY-AM_MONEY-DP_MONEY-CP_MONEY-LP_MONEY-FREEZE_MONEY-CD_MONEY >= ");
		sb = sb.append(" (SELECT CUR_MONEY FROM BI_IMPORT WHERE BI_IMPORT_ID = ?) - 0.000001 ");

		try {
			// Parameters follow placeholder order: the import ID three times, the balance ID, then
			// the import ID for the guard.
			rows = DBHelper.executeUpdate(this.conn, sb.toString(), new String[] { bi_importId, bi_importId, bi_importId,
					bi_balanceId, bi_importId });
			// A count other than one row is only reported through outputDebugInfo and does not
			// throw, so DecreaseBalance still writes the track rows.
			if (rows != 1) {
				this.biimportpub.outputDebugInfo("追减指标更新指标余额表不为一行", sb.toString(), "行数为" + rows + " 行;");
			}
		} catch (SQLException e) {
			// SQL errors are reported the same way and not rethrown.
			this.biimportpub.outputDebugInfo("追减指标更新指标明细表出错", sb.toString(), e.getMessage());
		}
	}
}

/*
 * Imports budget lines selected by a condition and records them as tracking rows in BI_TRACK and
 * balance rows in BI_BALANCE. genTrackAndBal runs the whole flow. It queries the import rows as
 * lists of strings, with the header names at index 0. It appends seven generated columns and sorts
 * the data rows into three lists: single inserts, single updates and combined lines. It then saves
 * each non-empty list through batched JDBC statements. Every helper finds a column through the
 * shared nameValueIndex map, which the query rebuilds and later steps extend, so the calls must
 * run in the order genTrackAndBal and saveCombineTrack use.
 */
package com.gartetia.gk.sh.ys;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.pub.AutoNum;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.GeneralFunc;
import com.gartetia.gp.pub.NumTool;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class BIImportAdd {
	private static Logger logger = Logger.getLogger(BIImportAdd.class);

	/**
	 * Set from the caller on each genTrackAndBal call and used by every query and insert;
	 * statements opened on it are closed here, but the connection itself is never closed or
	 * committed.
	 */
	private Connection conn = null;

	private String nd = null;// 年度

	private String biLevel = null;// 指标层次(001或002或003)

	private String adpTrack = null;// 会计分录的处理模式(指标追加状态)

	private String cdpTrack = null;// 内存凭证处理模式

	private String atBiTrack = null;// 个别指标追加模式

	private List decElementNames = null;// 核销要素的名称

	private String[] strDecElementNames = null;// 核销要素的名称

	private List singleTrack = null;// 单条指标追加

	private List singleUpdateTrack = null;// 单条记录更新

	private List combineTrack = null;// 合并的指标追加

	/**
	 * Positions are stored as decimal strings and parsed with Integer.parseInt at each use; a name
	 * that is absent returns null, and parsing it throws NumberFormatException.
	 */
	private Map nameValueIndex = null;// SQL语句中列名[Value]与列值所在行的Index[Key]

	// 对应关系
	private String[] trackParameter = null;// BI_TRACK要素名称数组

	private String[] balanceParameter = null;// BI_BALANCE要素名称数组

	private String[] decAtParameter = null;// 核销要素名称数组(需去除的)

	private String[] decAtParameterIndex = null;// 用于去除核销要素的index数组

	/**
	 * One-based parameter positions, as strings, of the trackParameter names that contain DATE;
	 * setStatementParameters binds those positions as SQL dates.
	 */
	private List trackDateIndex = null;

	/**
	 * Same as trackDateIndex, but for the balanceParameter order used by the BI_BALANCE insert.
	 */
	private List balanceDateIndex = null;

	/**
	 * Rebuilt on each genTrackAndBal call around the current connection.
	 */
	private BiImportPub biimportpub = null;

	private String projectCode = null;// 指标发生项目

	private DataSource ds = null;

	/**
	 * 追加指标
	 * 
	 * @param conn
	 * @param td
	 * @throws BusinessException
	 */
	public void genTrackAndBal(Connection conn, TableData td)
			throws BusinessException {
		trackParameter = BiImportPub.trackParameter;
		balanceParameter = BiImportPub.balanceParameter;
		decAtParameter = BiImportPub.decAtParameter;
		this.conn = conn;
		biimportpub = new BiImportPub(conn);
		projectCode = (String) td.getFieldValue("PROJECT_CODE");
		String condition = (String) td.getFieldValue("CONDITION");
		nd = (String) td.getFieldValue("ND");
		// A null or empty ND falls back to the current calendar year in the default time zone.
		if (nd == null || nd.equalsIgnoreCase("")) {
			nd = String.valueOf((new GregorianCalendar()).get(GregorianCalendar.YEAR));
		}
		// Fixed at 003, so discerption always takes the payment-type branch, produceId always uses
		// the BI_DBI_XXX rule, and produceDecValId filters on BI_LEVEL '03'.
		biLevel = "003";
		adpTrack = GeneralFunc.getOption("OPT_CP_ADP_TRACK", "*");// 会计分录的处理模式(指标追加状态)
		cdpTrack = GeneralFunc.getOption("OPT_CP_CDP_TRACK", "*");// 内存凭证处理模式
		atBiTrack = GeneralFunc.getOption("OPT_CP_BI_TRACK", "*");// 个别指标追加模式
		decElementNames = biimportpub.elementDecFlag(biLevel, nd);
		// The query runs with name mapping on, so nameValueIndex is rebuilt from its columns.
		// addNameValueToList then appends seven generated columns to the header and to every row.
		String sqlSelectXXbiImport = BiImportPub
				.constructSelectBiImport(condition, "102");

		/* 从sql语句中查询并返回结果集并将列名与index存放在一张映射表中(写入后需要被查询的数据列) */
		List listSelectedTrack = addNameValueToList(queryMultiRow(
				sqlSelectXXbiImport.toString(), null, true),
				new String[] { "BI_TRACK_ID", "INPUT_GROUP_ID",
						"BI_TARGET_CODE", "TARGET_BALANCE_ID", "BI_BALANCE_ID",
						"BI_MONEY", "A_STATUS_CODE" });
		// All three lists receive the same header list object at index 0, so a name added to one
		// header, such as DECELEMENT_VAL, shows in all of them.
		singleTrack = new ArrayList();
		combineTrack = new ArrayList();
		singleUpdateTrack = new ArrayList();
		discerption(listSelectedTrack);// 区分合并指标和单条支出 根据生成的sql语句，以及查询结果
		// These position lookups must come after addNameValueToList, because some parameter names
		// refer to the appended columns.
		trackDateIndex = produceDateIndex(trackParameter);// 日期类型要素在参数中的位置
		balanceDateIndex = produceDateIndex(balanceParameter);
		decAtParameterIndex = prdcDecAtIndex();// 核销要素的位置
		// A size of 1 means only the header is present. The save methods either return true or
		// throw, so processStockNo runs only after a save has completed.
		if (singleTrack.size() > 1) {
			if (!saveSingleTrack()) {
				throw new BusinessException("追加指标保存单条记录及余额时出错！");
			} else {
				biimportpub.processStockNo(singleTrack, nd);
			}
		}
		if (singleUpdateTrack.size() > 1) {
			if (!saveSingleUpdateTrack()) {
				throw new BusinessException("追加指标更新单条记录及余额时出错！");
			} else {
				biimportpub.processStockNo(singleUpdateTrack, nd);
			}
		}
		if (combineTrack.size() > 1) {
			if (!saveCombineTrack()) {
				throw new BusinessException("追加指标保存合并的记录及余额时出错！");
			} else {
				biimportpub.processStockNo(combineTrack, nd);
			}
		}
	}

	/**
	 * 保存合并的指标中的支出
	 * 
	 * @throws BusinessException
	 */
	private boolean saveCombineTrack() throws BusinessException {
		// Order matters here. produceDecVal adds the DECELEMENT_VAL column that splitTrack reads,
		// and it fills strDecElementNames, which prdcParaSql inside produceDecValId needs.
		String[] strDecValues = produceDecVal();
		Map mpDecValId = produceDecValId(strDecValues);
		combineTrack = this.removeAt(combineTrack);
		Object[] objSplitResult = this.splitTrack(mpDecValId); // []:合并追加指标，单条追加指标，单条更新指标
		ArrayList listsingleTrackBill = (ArrayList) objSplitResult[0];
		ArrayList listAddSingleTrack = (ArrayList) objSplitResult[1];
		ArrayList listUpdateSingleTrack = (ArrayList) objSplitResult[2];
		int intCombineTrack = listsingleTrackBill.size();
		int intAddSingleTrack = listAddSingleTrack.size();
		int intUpdateSingleTrack = listUpdateSingleTrack.size();
		// Combined rows are sent in chunks of 120 data rows, each chunk with the header prepended.
		// For example, 251 entries means 250 data rows, so arrayLen is 250/120+1 = 3 and the
		// chunks hold rows 1–120, 121–240 and 241–250.
		int numOfEachTime = 120;
		int arrayLen = 0;
		if (intCombineTrack > 1) {
			if (intCombineTrack > numOfEachTime + 1) {
				ArrayList listFirst = (ArrayList) listsingleTrackBill.get(0);
				if ((intCombineTrack - 1) % numOfEachTime != 0) {
					arrayLen = (intCombineTrack - 1) / numOfEachTime + 1;
				} else {
					arrayLen = (intCombineTrack - 1) / numOfEachTime;
				}
				ArrayList list[] = new ArrayList[arrayLen];
				int i = 0;
				int e = (intCombineTrack - 1) % numOfEachTime;
				// Each full chunk takes subList(i*120+1, (i+1)*120+1); addAll at position 1 keeps
				// the header first.
				for (; i < (intCombineTrack - 1) / numOfEachTime; i++) {
					list[i] = new ArrayList();
					list[i].add(listFirst);
					list[i].addAll(1, listsingleTrackBill.subList(i
							* numOfEachTime + 1, (i + 1) * numOfEachTime + 1));
				}
				// e is the number of leftover rows; when it is zero the full chunks already cover
				// every row and no partial chunk is made.
				if (e != 0) {
					list[i] = new ArrayList();
					list[i].add(listFirst);
					list[i].addAll(1, listsingleTrackBill.subList(i
							* numOfEachTime + 1, intCombineTrack));
				}
				ArrayList arrayliststLoop[];
				int k = (arrayliststLoop = list).length;
				for (int j = 0; j < k; j++) {
					ArrayList arraylist2 = arrayliststLoop[j];
					updateDecCombineTrack(arraylist2);// 不需返回值
				}
			} else {
				updateDecCombineTrack(listsingleTrackBill);
			}
		}
		// New balances get both a BI_TRACK row and a BI_BALANCE row. Further rows for the same new
		// key get only a BI_TRACK row, because splitTrack has already added their money into the
		// new balance row.
		if (intAddSingleTrack > 1)
			insertDecSingle(listAddSingleTrack, true);// 插入bitrack和bibalance
		if (intUpdateSingleTrack > 1)
			insertDecSingle(listUpdateSingleTrack, false);// 只插入bitrack
		return true;
	}

	/**
	 * 产生更新改变余额的要素值队列
	 * 
	 * @param list
	 * @return
	 */
	public Object[] prdcParams(ArrayList list) {
		ArrayList arraylist = new ArrayList();
		Map mpBiMoneySum = new HashMap();
		int targetBiId = Integer
				.parseInt(((String) (nameValueIndex.get("TARGET_BALANCE_ID"))));
		int biMoney = Integer
				.parseInt(((String) (nameValueIndex.get("BI_MONEY"))));
		int outerLen = list.size();
		// Sums BI_MONEY per TARGET_BALANCE_ID over the data rows. The first amount is kept as its
		// original string, and later amounts are added as doubles; for example, 10 then 5 for B1
		// gives "15.0".
		for (int i = 1; i < outerLen; i++) {
			ArrayList list1 = (ArrayList) list.get(i);
			String strBiId = (String) list1.get(targetBiId);
			String strMoney = (String) list1.get(biMoney);
			if (!mpBiMoneySum.containsKey(strBiId))
				mpBiMoneySum.put(strBiId, strMoney);
			else
				mpBiMoneySum.put(strBiId, String.valueOf(Double
						.parseDouble((String) mpBiMoneySum.get(strBiId))
						+ Double.parseDouble(strMoney)));
		}
		// Builds an id, sum, id, sum… list. The map is not changed between the two iterations, so
		// the trailing keys come out in the same order as the pairs.
		int innerLen = mpBiMoneySum.size();
		Set set = mpBiMoneySum.entrySet();
		Iterator iterator = set.iterator();
		for (int i = 0; i < innerLen; i++) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			String tempTargetBiId = (String) entry.getKey();
			String tempBiMoney = (String) entry.getValue();
			arraylist.add(tempTargetBiId);
			arraylist.add(tempBiMoney);
		}
		Object obj1[] = arraylist.toArray();
		List siList = new ArrayList(Arrays.asList(obj1));
		// The ids are appended again after the pairs, so the array holds 3n values for n distinct
		// balances.
		Object obj2[] = mpBiMoneySum.keySet().toArray();
		Object aobj1[];
		int j = (aobj1 = obj2).length;
		for (int i = 0; i < j; i++) {
			Object o = aobj1[i];
			siList.add(o);
		}
		return siList.toArray();
	}

	/**
	 * 更新合并指标的余额并插入指标追加
	 * 
	 * @param list
	 * @throws BusinessException
	 */
	public void updateDecCombineTrack(ArrayList list)
			throws BusinessException {
		StringBuffer sb = new StringBuffer();
		Object[] arrparams = (Object[]) this.prdcParams(list);
		int arrlen = arrparams.length;
		// With n balances the array has 3n entries, so strparams is n placeholders. Writing it
		// twice gives the 2n id/sum pairs for DECODE, and the IN list takes the last n ids. For
		// example, two balances give DECODE(BI_BALANCE_ID,?,?,?,?) and IN(?,?).
		String strparams = this.prdcParameterSql(arrlen / 3);
		sb.append("UPDATE BI_BALANCE SET BI_MONEY = BI_MONEY + DECODE(BI_BALANCE_ID,")
				.append(strparams).append(",").append(strparams).append(") ")
				.append("WHERE BI_BALANCE_ID IN(").append(strparams)
				.append(")");
		String sql = sb.toString();
		try {
			DBHelper.executeUpdate(conn, sql, arrparams);
		} catch (SQLException e) {
			logger.error("合并指标时出错！", e);
			throw new BusinessException("合并指标时出错！");
		}
		// After the balances are increased, each row in the chunk is inserted into BI_TRACK with
		// parameters in trackParameter order.
		String bitrackInsert = BiImportPub.constructInsertBitrack();
		List bibalanceValues = this.produceParams(list, this.trackParameter);
		executeInserts("合并指标时出错", bitrackInsert, bibalanceValues,
				this.trackDateIndex);
	}

	/**
	 * 指标分拆
	 * 
	 * @param mpDecValId
	 *            数据库中已有的核销要素串所对应的BI_BALANCE_ID
	 * @return
	 */
	public Object[] splitTrack(Map mpDecValId) throws BusinessException {
		Object[] objReturn = new Object[3];
		List listsingleTrackBill = new ArrayList();
		List listAddSingleTrack = new ArrayList();
		List listUpdateSingleTrack = new ArrayList();
		// DECELEMENT_VAL is in nameValueIndex only after produceDecVal has run.
		int decValIndex = Integer.parseInt((String) nameValueIndex.get("DECELEMENT_VAL"));
		int biId = Integer.parseInt((String) nameValueIndex.get("BI_BALANCE_ID"));
		int targetBiId = Integer.parseInt((String) nameValueIndex.get("TARGET_BALANCE_ID"));
		int biMoney = Integer.parseInt((String) nameValueIndex.get("BI_MONEY"));

		Map mpDecValId2 = new HashMap(); // 添加到单条BI_TRACK用，把相同的合并起来
		// count is the next free position in listAddSingleTrack; it starts at 1 because the header
		// sits at 0.
		int count = 1;
		listsingleTrackBill.add(combineTrack.get(0));// 添加合并的指标
		listAddSingleTrack.add(combineTrack.get(0));// 添加单条数据
		listUpdateSingleTrack.add(combineTrack.get(0));// 只插入BI_TRACK的数据
		int len = combineTrack.size();
		for (int i = 1; i < len; i++) {
			ArrayList tempCombineList = (ArrayList) combineTrack.get(i);
			String decValVal = (String) tempCombineList.get(decValIndex);
			Object obj = null;
			// If a key already has a balance in the database, the row is pointed at that balance
			// and goes to the list whose sums update BI_BALANCE.
			if (mpDecValId.containsKey(decValVal)) { // 原来数据库中已产生指标
				tempCombineList.set(targetBiId,
						(String) (mpDecValId.get(decValVal)));
				listsingleTrackBill.add(tempCombineList);
			} else { // 原来数据库中尚未产生指标
				// For the first row with a new key, a fresh BI_BALANCE id is used as both its
				// target and its own balance id, and its position is remembered in mpDecValId2.
				if (!mpDecValId2.containsKey(decValVal)) {
					mpDecValId2.put(decValVal, String.valueOf(count));
					count++;
					TableData tdClsCode = new TableData();
					tdClsCode.setField("NO_FIELD", "BI_BALANCE");
					obj = produceId(tdClsCode);
					tempCombineList.set(targetBiId, (String) obj);
					tempCombineList.set(biId, (String) obj);
					listAddSingleTrack.add(tempCombineList);
				} else { // 同一核销要素串产生出的多条指标分拆后
					// 应该插入单条BI_BALANCE
					ArrayList tempAddSingleList = (ArrayList) listAddSingleTrack
							.get(Integer.parseInt((String) mpDecValId2
									.get(decValVal)));
					// For a later row with the same new key, its money is added to the first row's
					// BI_MONEY, and the row is pointed at that row's balance id. For example, 10,
					// 20 and 5 leave the first row at "35.0", and the other two rows go to the
					// track-only list.
					String temp = String.valueOf(Double
							.parseDouble((String) tempAddSingleList
									.get(biMoney))
							+ Double.parseDouble((String) tempCombineList
									.get(biMoney)));
					tempAddSingleList.set(biMoney, temp);
					String biBalanceId = (String) tempAddSingleList.get(biId);
					tempCombineList.set(targetBiId, biBalanceId);
					listUpdateSingleTrack.add(tempCombineList);
				}
			}
		}
		objReturn[0] = (ArrayList) listsingleTrackBill;
		objReturn[1] = (ArrayList) listAddSingleTrack;
		objReturn[2] = (ArrayList) listUpdateSingleTrack;
		return objReturn;
	}

	/**
	 * 产生form中的占位符(多个问号的一对一对应)
	 * 
	 * @param count
	 * @return
	 */
	public String prdcParameterSql(int count) {
		// Returns count question marks joined by commas, such as "?,?,?" for 3, and an empty
		// string for 0.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append("?");
			if (i != count - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * bibalance表的核销要素串与该指标的bibalanceId的映射表
	 * 
	 * @param strDecElement
	 * @return
	 * @throws BusinessException
	 */
	public Map produceDecValId(String[] strDecElement)
			throws BusinessException {
		StringBuffer sb = new StringBuffer();
		Map mp = new HashMap();
		// Drops the first character of the level, so 003 becomes the BI_LEVEL value '03'.
		String actualbiLevel = biLevel.substring(1);
		String decValFromDb = prdcParaSql();
		String parameterSql = prdcParameterSql(strDecElement.length);
		// 第一个参数为年度，其后为核销要素串
		Object objParameter[] = new Object[strDecElement.length + 1];
		// The year binds to the ND placeholder. The distinct key strings follow in the order of
		// the IN list.
		objParameter[0] = nd;
		System.arraycopy(strDecElement, 0, objParameter, 1, strDecElement.length);
		sb.append("SELECT ").append(decValFromDb).append(" ")
				.append("DEC_VAL").append(", ").append("BI_BALANCE_ID")
				.append(" FROM BI_BALANCE").append(" WHERE ND = ?")
				.append(" AND IS_CARRYDOWN = '0'")
				.append(" AND BI_LEVEL = '").append(actualbiLevel)
				.append("'").append(" AND ").append(decValFromDb)
				.append(" IN (").append(parameterSql).append(")");
		// Name mapping is off here so that nameValueIndex still describes the import rows. Column
		// 0 of each result row is the built key and column 1 is the balance id.
		List listMultiRows = queryMultiRow(sb.toString(), objParameter, false);
		int len = listMultiRows.size();
		for (int i = 1; i < len; i++) {
			ArrayList list = (ArrayList) listMultiRows.get(i);
			String tempDecVal = (String) list.get(0);
			// When several open balances share a key, compareId keeps the one with the larger
			// third id segment.
			if (!mp.containsKey(tempDecVal))
				mp.put(tempDecVal, (String) list.get(1));
			else
				// 获得较新的数据（暂时确保在同一核销要素串的指标的BI_BALANCE_ID结构相同）
				mp.put(tempDecVal, compareId((String) mp.get(tempDecVal),
						(String) list.get(1)));
		}

		return mp;
	}

	/**
	 * 比较第三段的数字
	 * 
	 * @param strId1
	 * @param strId2
	 * @return 数字较大的ID
	 */
	public String compareId(String strId1, String strId2) {
		// Ids must have at least three underscore-separated parts, with a number in the third. For
		// example, X_Y_12 against X_Y_9 returns X_Y_12, and on a tie the second id is returned.
		String arr1[] = strId1.split("_");
		String arr2[] = strId2.split("_");
		if (Integer.parseInt(arr1[2]) > Integer.parseInt(arr2[2]))
			return strId1;
		else
			return strId2;
	}

	/**
	 * SQL语句中生成核销要素串(每条指标有一串核销要素)的SQL拼接串
	 * 
	 * @return
	 */
	public String prdcParaSql() {
		// Builds the SQL form of the key, which must match produceDecVal's string. For elements A
		// and B it gives NVL(A, '@') || '#' || NVL(B, '@'), so a NULL becomes @ and parts are
		// joined by #.
		StringBuffer sb = new StringBuffer();
		int len = strDecElementNames.length;
		for (int i = 0; i < len; i++) {
			sb.append(" NVL(").append(strDecElementNames[i]).append(", '@') ");
			if (i != len - 1)
				sb.append("|| '#' ||");
		}
		return sb.toString();
	}

	public String[] produceDecVal() throws BusinessException {
		StringBuffer rowVal = new StringBuffer();
		// Throws when the level has no write-off elements; otherwise every combined row gets a key
		// column.
		strDecElementNames = (String[]) decElementNames.toArray(new String[0]);
		int numElements = strDecElementNames.length;
		if (numElements == 0)
			throw new BusinessException("请为此种单据设置一个或多个核销要素!");
		int listLen = combineTrack.size();
		for (int i = 0; i < listLen; i++) {
			// Each pass takes the front element, changes it and moves it to the end. After listLen
			// passes the list is back in its original order, with the header at index 0.
			ArrayList tempList = (ArrayList) combineTrack.get(0);
			if (i == 0) {
				tempList.add("DECELEMENT_VAL");
				int len = nameValueIndex.size();
				// The new column's position is the map's current size, which places it right after
				// the columns already mapped.
				nameValueIndex.put("DECELEMENT_VAL", String.valueOf(len));
				combineTrack.add(tempList);// 将list挪到集合的最后
				combineTrack.remove(0);// 将第一个元素从集合中去除
			} else {
				StringBuffer tempRowVal = new StringBuffer();
				for (int j = 0; j < numElements; j++) {
					String temp = (String) tempList
							.get(Integer
									.parseInt(((String) nameValueIndex
											.get(strDecElementNames[j]))));
					// A value spelled "null" becomes @ and parts are joined by #, so row values x
					// and null give "x#@".
					if (temp.equalsIgnoreCase("null"))
						tempRowVal.append("@");
					else
						tempRowVal.append(temp);
					if (j != numElements - 1)
						tempRowVal.append("#");
					else {
						tempList.add(tempRowVal.toString());
						combineTrack.add(tempList);
						combineTrack.remove(0);
						// The comma is added only to the text collected for splitting, after the
						// key has already been stored in the row.
						if (i != listLen - 1)
							tempRowVal.append(",");
						rowVal.append(tempRowVal);
					}
				}
			}
		}

		// Splitting and putting the keys into a HashSet removes duplicates; the order of the
		// returned array is not defined.
		String array[] = rowVal.toString().split(",");
		List li = Arrays.asList(array);
		Iterator iter = li.iterator();
		Set set = new HashSet();
		while (iter.hasNext()) {
			Object objTemp = iter.next();
			set.add(objTemp);
		}
		return (String[]) set.toArray(new String[0]);
	}

	/**
	 * 产生有日期类型的要素在SQL语句中的index
	 * 
	 * @param arrElementName
	 * @return
	 */
	public List produceDateIndex(String[] arrElementName) {
		List list = new ArrayList();
		int len = arrElementName.length;
		// Positions are one-based to match JDBC parameter numbers. For example,
		// {"ND","INPUT_DATE"} gives ["2"].
		for (int i = 0; i < len; i++)
			if (arrElementName[i].lastIndexOf("DATE") != -1)
				list.add(String.valueOf(i + 1));

		return list;
	}

	/**
	 * 保存单条记录
	 * 
	 * @return
	 * @throws BusinessException
	 */
	private boolean saveSingleTrack() throws BusinessException {
		// Each row first gets its own new balance id, so its BI_TRACK and BI_BALANCE rows are
		// linked. Then the @ placeholders are cleared before the parameters are built.
		singleTrack = addBalanceId(singleTrack);
		String bitrackInsert = BiImportPub.constructInsertBitrack();
		String bibalanceInsert = BiImportPub.constructInsertBibalance();
		singleTrack = this.removeAt(singleTrack);
		List bitrackValues = this.produceParams(singleTrack, this.trackParameter);
		List bibalanceValues = this.produceParams(singleTrack, this.balanceParameter);
		executeInserts("保存明细指标数据:", bitrackInsert, bitrackValues,	this.trackDateIndex);
		executeInserts("更新指标余额数据:", bibalanceInsert, bibalanceValues, this.balanceDateIndex);
		return true;
	}

	private boolean saveSingleUpdateTrack() throws BusinessException {
		// Column positions come from the header, where BI_BILL_ID and CUR_MONEY must both be
		// present.
		ArrayList indexList = (ArrayList) singleUpdateTrack.get(0);
		int index_bi_bill_id = indexList.indexOf("BI_BILL_ID");
		int index_cur_money = indexList.indexOf("CUR_MONEY");

		for (int i = 1; i < singleUpdateTrack.size(); i++) {
			ArrayList dataList = (ArrayList) singleUpdateTrack.get(i);
			String bi_bill_id = (String) dataList.get(index_bi_bill_id);
			String cur_money = (String) dataList.get(index_cur_money);

			// 更新单据明细金额
			TableData td = new TableData();
			td.setField("BI_BILL_ID", bi_bill_id);
			td.setField("CUR_MONEY", cur_money);

			biimportpub.updateBiTrackCurMoney(td);

			// 更新单据明细对应的余额金额
			td.setField("BI_BALANCE_ID", biimportpub.getBiBalanceFromBiTrack(bi_bill_id));

			// The same TableData is reused, so this update sees the bill id, the new money and the
			// balance id looked up from that bill's track row.
			biimportpub.updateBiBalanceMoney(td);
		}

		return true;

	}

	/**
	 * 去除不该存在的核销要素(@)
	 * 
	 * @param listBefore
	 */
	public List removeAt(List listBefore) {
		// Changes the rows in place, skipping the header. Any write-off column holding exactly @
		// becomes an empty string.
		int len = listBefore.size();
		for (int i = 1; i < len; i++) {
			ArrayList listTemp = (ArrayList) listBefore.get(i);
			int length = decAtParameterIndex.length;
			for (int j = 0; j < length; j++)
				if (((String) listTemp
						.get(Integer.parseInt(decAtParameterIndex[j])))
						.equals("@")) {
					listTemp.set(Integer.parseInt(decAtParameterIndex[j]), "");
				}

		}

		return listBefore;
	}

	/**
	 * 产生一些随核销要素一起保存进数据库的NameValue在SQL语句中的index
	 * 
	 * @return
	 */
	public String[] prdcDecAtIndex() {
		int len = decAtParameter.length;
		String arrTemp[] = new String[len];
		// Each name in decAtParameter must be a column of the import rows. Otherwise its entry is
		// null and removeAt fails on Integer.parseInt.
		for (int i = 0; i < len; i++)
			arrTemp[i] = (String) nameValueIndex.get(decAtParameter[i]);

		return arrTemp;
	}

	/**
	 * 插入单条的指标追加，fromCombine为true时同时插入余额(合并的情况下)
	 * 
	 * @param listSingleTrack
	 * @param fromCombine
	 * @throws BusinessException
	 */
	private void insertDecSingle(ArrayList listSingleTrack, boolean fromCombine)
			throws BusinessException {
		String bitrackInsert = BiImportPub.constructInsertBitrack();
		String bibalanceInsert = null;
		List bibalanceValues = null;
		// Track parameters are always built. Balance parameters are built only when fromCombine is
		// true, which is for rows that create a new balance.
		List bitrackValues = this.produceParams(listSingleTrack,
				this.trackParameter);
		if (fromCombine) {
			bibalanceInsert = BiImportPub.constructInsertBibalance();
			bibalanceValues = this.produceParams(listSingleTrack,
					this.balanceParameter);
		}
		executeInserts("合并的情况下保存单条,", bitrackInsert, bitrackValues,
				this.trackDateIndex);
		if (fromCombine)
			executeInserts("合并的情况下保存单,", bibalanceInsert, bibalanceValues,
					this.balanceDateIndex);
	}

	public List addBalanceId(List listBefore) throws BusinessException {
		List listAfter = null;
		int targetBalanceIndex = Integer.parseInt(((String) nameValueIndex
				.get("TARGET_BALANCE_ID")));
		int balanceIndex = Integer.parseInt(((String) nameValueIndex
				.get("BI_BALANCE_ID")));
		int len = listBefore.size();
		// Takes one new BI_BALANCE number per data row and uses it for both TARGET_BALANCE_ID and
		// BI_BALANCE_ID; the header row is skipped.
		for (int i = 1; i < len; i++) {
			Object value = null;
			TableData tdClsCode = new TableData();
			tdClsCode.setField("NO_FIELD", "BI_BALANCE");
			value = (String) produceId(tdClsCode);
			ArrayList tempList = (ArrayList) listBefore.get(i);
			tempList.set(targetBalanceIndex, value);
			tempList.set(balanceIndex, value);
		}

		listAfter = listBefore;
		return listAfter;
	}

	/**
	 * 批量执行插入操作
	 * 
	 * @param msg
	 * @param insertSql
	 * @param listParams
	 * @param dateIndexList
	 * @return
	 * @throws BusinessException
	 */
	public int executeInserts(String msg, String insertSql, List listParams,
			List dateIndexList) throws BusinessException {
		PreparedStatement pstmt = null;
		try {

			pstmt = this.conn.prepareStatement(insertSql);

			// Adds one batch entry per parameter list and returns the number of lists. A null or
			// empty list runs the statement once with no parameters.
			if (null != listParams && listParams.size() > 0) {
				int len = listParams.size();
				for (int i = 0; i < len; i++) {
					this.setStatementParameters(pstmt, ((ArrayList) listParams
							.get(i)).toArray(), dateIndexList);
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				return listParams.size();
			} else
				return pstmt.executeUpdate();
		} catch (SQLException e) {
			logger.error(msg + "执行sql语句出错:"+insertSql+e.getMessage(), e);
			throw new BusinessException("执行sql语句出错!");
		} finally {
			// Closes only the statement. The connection is left open, and a failure is logged with
			// the SQL and rethrown as BusinessException.
			DBHelper.closeConnection(null, pstmt, null);
		}
	}

	public List produceParams(List listTembValue, String[] tabElementName) {
		List listValue = new ArrayList();
		int pos = 0;
		int len_2 = listTembValue.size();
		// Starts at 1 to skip the header. Each output list holds that row's values in the order of
		// tabElementName, matching the insert's placeholders and the date positions.
		for (int i = 1; i < len_2; i++) {
			List listParams = new ArrayList();
			ArrayList tempList = (ArrayList) listTembValue.get(i);
			for (int j = 0, len = tabElementName.length; j < len; j++)
				listParams.add(tempList.get(Integer
						.parseInt((String) nameValueIndex
								.get(tabElementName[j]))));

			listValue.add(listParams);
		}

		return listValue;
	}

	/**
	 * 区分合并指标和单条支出
	 * 
	 * @param listSelected
	 * @throws BusinessException
	 */
	public void discerption(List listSelected) throws BusinessException {
		List combiningClsCode = null;
		// The header is shared by all three lists, and its column names are looked up with
		// indexOf.
		ArrayList list0 = (ArrayList) listSelected.get(0);
		singleTrack.add(list0);// 单条插入的语句
		combineTrack.add(list0);// 所有合并的指标的集合
		singleUpdateTrack.add(list0);// 已存在于BI_TRACK中需更新的

		int index_PAYTYPE_CODE = list0.indexOf("PAYTYPE_CODE");
		int index_MANAGE_CODE = list0.indexOf("MANAGE_CODE");
		int index_BI_BILL_ID = list0.indexOf("BI_BILL_ID");
		// Bill ids already tracked for this project decide between updating an existing track and
		// inserting a new one.
		List bi_bill_id_list = biimportpub.biBillIdFromBiTrack(projectCode);
		int len = listSelected.size();
		for (int i = 1; i < len; i++) {
			ArrayList list = (ArrayList) listSelected.get(i);
			// Levels 001 and 002 are decided only by the per-bill mode, where "1" means single.
			// Here the level is always 003.
			if (biLevel.equals("001") || biLevel.equals("002")) {
				if (atBiTrack.equals("1"))
					singleTrack.add(list);
				else
					combineTrack.add(list);
			} else {
				String str01 = (String) list.get(index_PAYTYPE_CODE);
				String str02 = (String) list.get(index_MANAGE_CODE);
				// The first two characters of PAYTYPE_CODE choose the mode: 01 uses adpTrack and
				// 02 uses cdpTrack. Rows with any other prefix are reported and left out of all
				// three lists.
				String str03 = str01.substring(0, 2);
				String bi_bill_id = (String) list.get(index_BI_BILL_ID);
				if (str03.equals("01")) {
					if (isSingle(adpTrack, str02))
						if (bi_bill_id_list.contains(bi_bill_id)) {
							singleUpdateTrack.add(list);
						} else
							singleTrack.add(list);
					else
						combineTrack.add(list);
				} else if (str03.equals("02")) {
					if (isSingle(cdpTrack, str02))
						if (bi_bill_id_list.contains(bi_bill_id)) {
							singleUpdateTrack.add(list);
						} else
							singleTrack.add(list);
					else
						combineTrack.add(list);
				} else
					biimportpub.outputDebugInfo("没有这种类型的支付方式:", str01,
							"");
			}
		}
	}

	private boolean isSingle(String strTrack, String oneManangeCode) {
		// Mode 0 always combines and mode 1 is always single. Mode 2 is single only for manage
		// code 02, and mode 3 only for 01. Any other number is single, and a non-numeric mode
		// throws NumberFormatException. For example, mode 2 with code 01 returns false, so the row
		// is combined.
		switch (Integer.valueOf(strTrack).intValue()) {
		default:
			return true;

		case 0:
			return false;

		case 1:
			return true;

		case 2:
			if (oneManangeCode.equals("02"))
				return true;
			break;

		case 3:
			if (oneManangeCode.equals("01"))
				return true;
			break;
		}
		return false;
	}

	/**
	 * 往List<String>里加新的数据与对应的Index
	 * 
	 * @param listFrom
	 * @param strNewName
	 * @return
	 * @throws BusinessException
	 */
	private List addNameValueToList(List listFrom, String[] strNewName)
			throws BusinessException {
		// One input group id is made per call and shared by every imported row.
		TableData tdClsCode = new TableData();
		tdClsCode.setField("NO_FIELD", "INPUT_GROUP_ID");
		String groupID = produceId(tdClsCode);
		int lenNewName = strNewName.length;
		List listInto = null;
		listInto = (List) listFrom.get(0);
		int index_CUT_MONEY = listInto.indexOf("CUR_MONEY");
		// The new names continue after the mapped columns, so with 20 query columns BI_TRACK_ID
		// maps to 20.
		int index = nameValueIndex.keySet().size();
		for (int i = 0; i < lenNewName; i++) {
			listInto.add(strNewName[i]);
			nameValueIndex.put(strNewName[i], String.valueOf(index));
			index++;
		}
		int len = listFrom.size();
		for (int i = 1; i < len; i++) {
			ArrayList listTodata = (ArrayList) listFrom.get(i);
			String money = (String) listTodata.get(index_CUT_MONEY);
			TableData td = new TableData();
			td.setField("PROJECT_CODE", projectCode);
			td.setField("NO_FIELD", "BI_TRACK_ID");
			td.setField("MANAGE_CODE", "01");
			td.setField("SEQU", String.valueOf(i));
			// Values are added in the same order as strNewName: a track id built with the row's
			// sequence number, the group id, 01, @ for both balance ids (filled in later), the
			// row's CUR_MONEY as BI_MONEY, and 3.
			listTodata.add(produceId(td));
			listTodata.add(groupID);
			listTodata.add("01");
			listTodata.add("@");
			listTodata.add("@");
			listTodata.add(money);
			listTodata.add("3");
		}

		return listFrom;
	}

	public String produceId(TableData td) throws BusinessException {
		String fieldName = (String) td.getFieldValue("NO_FIELD");
		String id = null;

		NumTool nt = new NumTool();
		String rule = null;

		// The level decides the numbering rule, but only the INPUT_GROUP_ID branch uses it.
		if (biLevel.equals("001"))
			rule = "BI_ABI_XXX";
		else if (biLevel.equals("002"))
			rule = "BI_TBI_XXX";
		else if (biLevel.equals("003"))
			rule = "BI_DBI_XXX";
		else
			throw new BusinessException("没有这种指标单据要素类型：" + biLevel);

		// Any other NO_FIELD value returns null.
		if (fieldName.equals("INPUT_GROUP_ID")) {
			id = nt.getNo(rule, "INPUT_GROUP_ID", new TableData());
			return id;
		} else if (fieldName.equals("BI_TRACK_ID")) {
			id = biimportpub.constructBiTrackId(td);
			return id;
		} else if (fieldName.equals("BI_BALANCE")) {
			id = (String) new AutoNum().getNum("BI_BALANCE", null,	null, new TableData());
			return id;
		} else
			return id;
	}

	/*
	 * QueryDatabase
	 */
	private List queryMultiRow(String sql, Object[] parameters,
			boolean withNameMapping) {
		// A mapped query replaces nameValueIndex with a new map of column names to their
		// zero-based positions as strings.
		if (withNameMapping)
			nameValueIndex = new HashMap();

		PreparedStatement ps = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try {
			ps = this.conn.prepareStatement(sql);
			if ((null != parameters) && (parameters.length > 0))
				setStatementParameters(ps, parameters, null);
			rs = ps.executeQuery();
			List list_names = new ArrayList();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				String equClidMpping = md.getColumnName(i);
				if (withNameMapping)
					nameValueIndex.put(equClidMpping,
							String.valueOf(i - 1));
				list_names.add(equClidMpping);
			}
			// Index 0 of the result is the list of column names. Each following entry holds one
			// row's values read with getString, so SQL NULL becomes Java null.
			list.add(list_names);
			while (rs.next()) {
				List rowValue = new ArrayList();
				for (int i = 1; i <= columnCount; i++)
					rowValue.add(rs.getString(i));

				list.add(rowValue);
			}

		} catch (SQLException e) {
			logger.error(sql, e);
			throw new RuntimeException(e);
		} finally {
			DBHelper.closeConnection(null, ps, rs);
			rs = null;
		}
		return list;
	}

	private void setStatementParameters(PreparedStatement ps,
			Object[] parameters, List list_de) throws SQLException {
		for (int i = 0; i < parameters.length; i++) {
			Object tmp = parameters[i];
			if (null == tmp) {
				// A null value is bound with type code 1, which is java.sql.Types.CHAR.
				ps.setNull(i + 1, 1);
			} else if ((list_de != null)
					&& (list_de.contains(String.valueOf(i + 1)))) {
				// Positions listed in list_de are bound as dates. The value's text up to its first
				// space must be in yyyy-mm-dd form for Date.valueOf.
				ps.setDate(i + 1, Date
						.valueOf(getDateStr(tmp.toString())));
			} else
				ps.setObject(i + 1, tmp);
		}

	}

	private String getDateStr(String dateValue) {
		String strV = null;
		if (dateValue != null) {
			// Keeps only the part before the first space, so "yyyy-mm-dd hh:mm:ss" becomes
			// "yyyy-mm-dd".
			strV = dateValue.split(" ")[0];
		}
		return strV;
	}

}

/*
 * Moves BI_IMPORT rows with manage code '01' into track and balance records. Rows are read as
 * lists of strings with a header row at index 0, then extended with generated IDs and default
 * columns. They are split between a single path, where each row gets its own new balance, and a
 * combine path, where rows sharing the same dec element values share one balance. Column positions
 * are always looked up by name through nameValueIndex, which queryMultiRow builds and
 * addNameValueToList and produceDecVal extend, so those steps must run before any save. The
 * imported rows are then deleted from BI_IMPORT.
 */
package com.gartetia.gk.sh.ys;

import com.gartetia.gk.config.GKConfigFactory;
import com.gartetia.gk.core.Validator;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.Delta;
import com.gartetia.gp.Pub;
import com.gartetia.gp.TableData;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.AutoNum;
import com.gartetia.gp.pub.DBHelper;
import com.gartetia.gp.pub.NumTool;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * All per-request data lives in instance fields that execute sets, so the helpers read shared
 * state instead of taking arguments, and two execute calls on one instance would overwrite each
 * other's fields.
 */
public class BiImportBasicPay extends ServletAction
{
  private static Logger logger = Logger.getLogger(BiImportBasicPay.class);
  private Validator validator = null;
  private DataSource ds = null;
  private GKConfigFactory configFactory = null;
  private String nd = null;
  private String biLevel = null;
  private String adpTrack = null;
  private String cdpTrack = null;
  private String atBiTrack = null;
  /**
   * Names of the columns whose values, joined in this order, form the key that groups combined
   * rows; read from config for the current nd and biLevel.
   */
  private List decElementNames = null;
  /**
   * Filled by produceDecVal and read by prdcParaSql, so produceDecValId works only after
   * produceDecVal has run.
   */
  private String[] strDecElementNames = null;
  /**
   * Both lists hold the same header list object at index 0, so a column name appended to one
   * header also appears in the other.
   */
  private List singleTrack = null;
  private List combineTrack = null;
  /**
   * Column name to 0-based position, stored as a String; every row lookup parses it with
   * Integer.parseInt.
   */
  private Map nameValueIndex = null;
  private String[] trackParameter = null;
  private String[] balanceParameter = null;
  private String[] decAtParameter = null;
  /**
   * Row positions of the decAtParameter columns, resolved once through nameValueIndex; removeAt
   * blanks "@" values at these positions.
   */
  private String[] decAtParameterIndex = null;
  /**
   * 1-based bind positions, as strings, of parameters whose names contain DATE;
   * setStatementParameters compares them against JDBC parameter numbers.
   */
  private List trackDateIndex = null;
  private List balanceDateIndex = null;
  private BiImportPub biimportpub = null;

  public BiImportBasicPay() {
  }

  public BiImportBasicPay(Validator validator, GKConfigFactory configFactory, DataSource ds) {
    this.validator = validator;
    this.configFactory = configFactory;
    this.ds = ds;
  }

  public String execute(HttpServletRequest request, HttpServletResponse response)
    throws BusinessException
  {
    Connection con = null;
    try {
      // This connection is handed only to BiImportPub; every query, update and insert below takes
      // its own connection from ds.
      con = this.ds.getConnection();
      this.biimportpub = new BiImportPub(con);

      this.trackParameter = BiImportPub.trackParameter;
      this.balanceParameter = BiImportPub.balanceParameter;
      this.decAtParameter = BiImportPub.decAtParameter;

      this.nd = ((String)request.getAttribute("nd"));
      this.biLevel = ((String)request.getAttribute("biLevel"));
      this.adpTrack = ((String)request.getAttribute("adpTrack"));
      this.cdpTrack = ((String)request.getAttribute("cdpTrack"));

      this.atBiTrack = ((String)request.getAttribute("atBiTrack"));
      this.decElementNames = this.configFactory.getGKConfig(this.nd, this.biLevel).getDecFieldNames();

      // Both queries pass true, so nameValueIndex is rebuilt from the result columns; the rows of
      // the second call are the ones extended, routed and saved.
      String sql = BiImportPub.constructSelectBiImport(getBiImportWhereSql(), "101");

      List list = queryMultiRow(this.ds, sql, null, true);
      List resultList1 = queryMultiRow(this.ds, sql, null, true);

      // Appends nine columns to the header and to every row; the two balance id columns hold "@"
      // until a save path assigns real ids.
      List resultList = addNameValueToList(resultList1, new String[] { "BI_TRACK_ID", "INPUT_GROUP_ID", "BI_ADJUST_CODE", "BI_TARGET_CODE", "TARGET_BALANCE_ID", "BI_BALANCE_ID", "BI_MONEY", "A_STATUS_CODE", "IS_CARRYDOWN" });

      this.singleTrack = new ArrayList();
      this.combineTrack = new ArrayList();
      // Routing puts references to the same row objects into singleTrack or combineTrack, so IDs
      // set later during saving are also visible in resultList.
      discerption(resultList);

      this.trackDateIndex = produceDateIndex(this.trackParameter);
      this.balanceDateIndex = produceDateIndex(this.balanceParameter);

      // Resolved here, after addNameValueToList has registered every column, and used by removeAt
      // in both save paths.
      this.decAtParameterIndex = prdcDecAtIndex();

      // size() > 1 because index 0 is the header; a list with only the header has nothing to save.
      if (this.singleTrack.size() > 1) {
        if (!(saveSingleTrack())) {
          throw new BusinessException("保存单条记录及余额时出错！");
        }
      }

      // The combine path runs after the single path, so the DECELEMENT_VAL column that
      // produceDecVal appends to the shared header has no effect on the single rows already
      // inserted.
      if (this.combineTrack.size() > 1) {
        if (!(saveCombineTrack()))
          throw new BusinessException("保存合并的记录及余额时出错！");
      }
      // resultList now carries the track and balance IDs assigned by the saves.
      this.biimportpub.processStockNo(resultList, this.nd);

      // Cleanup deletes only the MANAGE_CODE '01' / ADJUST_CODE '101' rows that this run selected.
      if (!(delBiImport())) {
        throw new BusinessException("删除指标导入临时表bi_import时出错！");
      }

    }
    catch (SQLException e)
    {
      // Only SQLException is converted here; BusinessException and RuntimeException from the
      // helpers pass through unchanged, and finally closes the connection in every case.
      throw new BusinessException(e.getMessage());
    } finally {
      DBHelper.closeConnection(con);
    }

    resultstring = wrapResultStr("true", Pub.makeRetString(true, "产生余额成功！"));

    return "success";
  }

  /**
   * The call order matters: produceDecVal appends each row's key and registers DECELEMENT_VAL,
   * produceDecValId maps keys to existing balances, removeAt blanks "@" values, and splitTrack
   * assigns target balances. It returns true or throws.
   */
  public boolean saveCombineTrack()
    throws BusinessException
  {
    Map map = produceDecValId(produceDecVal());
    this.combineTrack = removeAt(this.combineTrack);
    Object[] newTrack = splitTrack(map);
    ArrayList trackList = (ArrayList)newTrack[0];
    ArrayList singleTrackS = (ArrayList)newTrack[1];
    ArrayList combineTrackS = (ArrayList)newTrack[2];
    int len = trackList.size();
    int singleLen = singleTrackS.size();
    int combineLen = combineTrackS.size();
    // Each batch yields at most 120 distinct balances, so the DECODE gets at most 1 + 2 × 120 =
    // 241 arguments, under Oracle's 255-argument limit.
    int MaxLen = 120;

    List list = new ArrayList();

    if (len > 1)
    {
      // Example: len 301 (header plus 300 rows) gives total 300, count 2, restLen 60, so the
      // batches are rows 1–120, 121–240 and 241–300.
      if (len > MaxLen + 1) {
        ArrayList firstTrack = (ArrayList)trackList.get(0);
        int total = len - 1;
        int count = total / MaxLen;
        int max = MaxLen;
        int restLen = total % max;

        // one extra batch only when there is a remainder
        ArrayList[] updateTrackTemp = new ArrayList[restLen != 0 ? count + 1 : count];

        int i = 0; for (int length = count; i < length; ++i) {
          updateTrackTemp[i] = new ArrayList();
          updateTrackTemp[i].add(firstTrack);
          // Each batch starts with the header, because prdcParams and produceParams skip index 0;
          // the +1 offsets skip the header in trackList.
          updateTrackTemp[i].addAll(1, trackList.subList(i * max + 1, (i + 1) * max + 1));
        }

        if (restLen != 0) {
          updateTrackTemp[i] = new ArrayList();
          updateTrackTemp[i].add(firstTrack);
          updateTrackTemp[i].addAll(1, trackList.subList(i * max + 1, len));
        }
        list = Arrays.asList(updateTrackTemp);
        int j = 0; for (int length = list.size(); j < length; ++j)
          updateDecCombineTrack((ArrayList)list.get(j));
      }
      else {
        updateDecCombineTrack(trackList);
      }
    }
    // Rows in singleTrackS are the first row of each new key and carry the summed money, so both
    // track and balance are inserted; rows in combineTrackS only add track rows pointing at that
    // balance.
    if (singleLen > 1) {
      insertDecSingle(singleTrackS, true);
    }

    if (combineLen > 1)
      insertDecSingle(combineTrackS, false);

    return true;
  }

  /**
   * Returns the bind values for updateDecCombineTrack. Example: rows (B1, 10), (B2, 5), (B1, 2.5)
   * give [B1, 12.5, B2, 5, B1, B2], that is, id and sum pairs followed by the ids again, with
   * length 3 × distinct balances.
   */
  public Object[] prdcParams(ArrayList trackList)
  {
    ArrayList balanceId = new ArrayList();
    ArrayList balanceIdANDMoeny = new ArrayList();
    Map smap = new HashMap();

    double targetMoney = 0D;
    String balance = null;
    String key = null;
    String value = null;
    String money = null;

    int targetBalanceIdIndex = Integer.parseInt((String)this.nameValueIndex.get("TARGET_BALANCE_ID"));

    int biMoneyIndex = Integer.parseInt((String)this.nameValueIndex.get("BI_MONEY"));

    // Starts at 1 to skip the header row.
    int j = 1; for (int length = trackList.size(); j < length; ++j) {
      List track = (ArrayList)trackList.get(j);
      balance = (String)track.get(targetBalanceIdIndex);
      money = (String)track.get(biMoneyIndex);

      if (smap.containsKey(balance)) {
        // The sum is parsed as double and stored back as text, so "10" plus "2.5" becomes "12.5";
        // a balance seen once keeps its original string.
        smap.put(balance, String.valueOf(Double.parseDouble((String)smap.get(balance)) + 
          Double.parseDouble(money)));
      }
      else
        smap.put(balance, money);
    }
    Iterator iter = smap.entrySet().iterator();

    int k = 0; for (int len = smap.size(); k < len; ++k) {
      Map.Entry entry = (Map.Entry)iter.next();
      key = (String)entry.getKey();
      value = (String)entry.getValue();
      // Each id and its sum come from the same entry, so the DECODE search and result values stay
      // paired.
      balanceIdANDMoeny.add(key);
      balanceIdANDMoeny.add(value);
    }

    Object[] moneyValue = balanceIdANDMoeny.toArray();
    List newParams = new ArrayList(Arrays.asList(moneyValue));
    Object[] allParams;
    for (Object balanceId1 : smap.keySet().toArray()) {
      newParams.add(balanceId1);
    }
    allParams = newParams.toArray();
    return allParams;
  }

  public void updateDecCombineTrack(ArrayList trackList)
    throws BusinessException
  {
    StringBuffer sb1 = new StringBuffer();
    String sql1 = null;

    Object[] params = prdcParams(trackList);

    // params holds n pairs plus n ids, so dividing by 3 gives the distinct balance count n.
    String para = prdcParameterSql(params.length / 3);

    // For n = 2 this builds DECODE(BI_BALANCE_ID,?,?,?,?) with binds B1, sum1, B2, sum2; the IN
    // list limits the update to those ids, so every updated row matches a pair.
    sb1.append("UPDATE BI_BALANCE SET BI_MONEY = BI_MONEY + DECODE(BI_BALANCE_ID,").append(para).append(",").append(para).append(") ");

    sb1.append("WHERE BI_BALANCE_ID IN(").append(para).append(")");

    sql1 = sb1.toString();
    try
    {
      DBHelper.executeUpdate(this.ds, sql1, params);
    }
    catch (Exception e)
    {
      logger.error("合并指标时出错！", e);
      throw new BusinessException("合并指标时出错！");
    }

    String insertTrackSql = BiImportPub.constructInsertBitrack();
    // Builds one bind list per data row of this batch, in trackParameter order.
    List trackParams = produceParams(trackList, this.trackParameter);
    try
    {
      executeInserts(this.ds, insertTrackSql, trackParams, this.trackDateIndex);
    }
    catch (Exception e) {
      logger.error("合并的情况下保存track时出错！", e);
      throw new BusinessException("合并的情况下保存track时出错！");
    }
  }

  /**
   * Returns three lists, each with the header at index 0: rows whose key already has a balance,
   * the first row of each new key (with a new balance id), and later rows of a new key that reuse
   * that balance.
   */
  public Object[] splitTrack(Map oldDecMapNewBalanceId)
    throws BusinessException
  {
    Object[] newTrackS = new Object[3];
    List resultList1 = new ArrayList();
    List resultList2 = new ArrayList();
    List resultList3 = new ArrayList();
    ArrayList track = new ArrayList();
    ArrayList auxiliaryTrack = new ArrayList();
    String balanceId = null;
    int decValIndex = Integer.parseInt((String)this.nameValueIndex.get("DECELEMENT_VAL"));
    int balanceIdIndex = Integer.parseInt((String)this.nameValueIndex.get("BI_BALANCE_ID"));
    int targetBalanceIdIndex = Integer.parseInt((String)this.nameValueIndex.get("TARGET_BALANCE_ID"));
    int biMoneyIndex = Integer.parseInt((String)this.nameValueIndex.get("BI_MONEY"));
    String decVal = null;
    Map newDecMapNewBalanceId = new HashMap();
    int sequ = 1;
    double biMoney = 0D;
    String id = null;

    resultList1.add(this.combineTrack.get(0));
    resultList2.add(this.combineTrack.get(0));
    resultList3.add(this.combineTrack.get(0));

    int i = 1; for (int len = this.combineTrack.size(); i < len; ++i) {
      track = (ArrayList)this.combineTrack.get(i);
      decVal = (String)track.get(decValIndex);
      if (oldDecMapNewBalanceId.containsKey(decVal)) {
        // An existing balance becomes the target; its money is added later by
        // updateDecCombineTrack.
        track.set(targetBalanceIdIndex, oldDecMapNewBalanceId.get(decVal));

        resultList1.add(track);
      }
      else {
        if (!(newDecMapNewBalanceId.containsKey(decVal))) {
          // sequ records where this key's first row will sit in resultList2; it starts at 1
          // because the header occupies index 0.
          newDecMapNewBalanceId.put(decVal, String.valueOf(sequ));
          ++sequ;
          TableData td = new TableData();
          td.setField("NO_FIELD", "BI_BALANCE");
          id = produceId(td);
          track.set(targetBalanceIdIndex, id);
          // The same new id goes into both columns, so this row carries the insert of the new
          // balance.
          track.set(balanceIdIndex, id);

          resultList2.add(track);
        }
        else {
          // Example: keys y, y, z give y's first row index 1 and z's index 2; the second y row
          // adds its money to index 1, points its target at that balance and goes to resultList3.
          auxiliaryTrack = (ArrayList)resultList2.get(Integer.parseInt((String)newDecMapNewBalanceId.get(decVal)));

          biMoney = Double.parseDouble((String)auxiliaryTrack.get(biMoneyIndex));
          auxiliaryTrack.set(biMoneyIndex, String.valueOf(biMoney + Double.parseDouble((String)track.get(biMoneyIndex))));

          balanceId = (String)auxiliaryTrack.get(balanceIdIndex);
          track.set(targetBalanceIdIndex, balanceId);
          resultList3.add(track);
        }
      }
    }

    newTrackS[0] = resultList1; newTrackS[1] = resultList2; newTrackS[2] = resultList3;
    return newTrackS;
  }

  /**
   * Builds the SQL form of the Java key. For names [A, B] it gives NVL(A, '@') || '#' || NVL(B,
   * '@'), matching the "@" and "#" that produceDecVal uses.
   */
  public String prdcParaSql()
  {
    StringBuffer stb = new StringBuffer();
    int len = this.strDecElementNames.length;

    for (int i = 0; i < len; ++i) {
      stb.append(" NVL(").append(this.strDecElementNames[i]).append(", '@') ");
      if (i != len - 1)
        stb.append("|| '#' ||");
    }
    return stb.toString();
  }

  /**
   * Example: size 3 gives "?,?,?"; size 0 gives an empty string.
   */
  public String prdcParameterSql(int size) {
    StringBuffer stb = new StringBuffer();

    for (int i = 0; i < size; ++i) {
      stb.append("?");
      if (i != size - 1) {
        stb.append(",");
      }
    }
    return stb.toString();
  }

  public Map produceDecValId(String[] decVals) throws BusinessException {
    StringBuffer sb = new StringBuffer();
    String sql = null;
    String key = null;
    Map decMapId = new HashMap();

    // Drops the first character, so biLevel "003" is matched as BI_LEVEL "03".
    String newBiLevel = this.biLevel.substring(1);

    String decStr = prdcParaSql();

    List resultList1 = null;

    List tempList = null;
    List resultList = new ArrayList();
    String balanceId = null;

    // An IN list holds at most 1000 expressions, so the dec values are queried in groups.
    for (int from = 0; from < decVals.length; from += 1000) {
      int size = Math.min(1000, decVals.length - from);
      String params = prdcParameterSql(size);

      // The first two binds are ND and the level; the key expression itself is inlined twice and
      // takes no binds.
      Object[] para = new Object[size + 2];
      para[0] = this.nd;
      para[1] = newBiLevel;
      System.arraycopy(decVals, from, para, 2, size);
      sb = new StringBuffer();
      sb.append("SELECT ").append(decStr).append(" DEC_VAL, ")
        .append("BI_BALANCE_ID FROM BI_BALANCE ")
        .append("WHERE ND = ?")
        .append(" AND IS_CARRYDOWN = '0' ")
        .append("AND BI_LEVEL = ?")
        .append(" ")
        .append("AND ").append(decStr)
        .append(" IN (").append(params).append(")");

      sql = sb.toString();

      // false keeps nameValueIndex intact; the result still has a header row, which the loop below
      // skips by starting at 1.
      resultList1 = queryMultiRow(this.ds, sql, para, false);

      int i = 1; for (int len = resultList1.size(); i < len; ++i) {
        tempList = (ArrayList)resultList1.get(i);
        key = (String)tempList.get(0);

        if (!(decMapId.containsKey(key)))
          decMapId.put(key, (String)tempList.get(1));
        else {
          // When several balances with IS_CARRYDOWN '0' share a key, compareId decides which id
          // the key maps to.
          decMapId.put(key, compareId((String)decMapId.get(key), (String)tempList.get(1)));
        }
      }
    }

    return decMapId;
  }

  /**
   * Compares the third "_"-separated segment of each id as an integer, keeping the larger; for
   * "X_Y_12" against "X_Y_5" it returns the first. On a tie it returns newId. Each id must have at
   * least three segments with a numeric third one.
   */
  public String compareId(String oldId, String newId) {
    String str1 = oldId.split("_")[2];
    String str2 = newId.split("_")[2];
    if (Integer.parseInt(str1) > Integer.parseInt(str2)) {
      return oldId;
    }
    return newId;
  }

  public String[] produceDecVal()
    throws BusinessException
  {
    StringBuffer sbDecVal = new StringBuffer();
    List oldTrack = null;
    List oldUpdateTrack = null;
    String key = null;
    Object strTrack = new ArrayList();

    // Sets strDecElementNames, which prdcParaSql needs later.
    this.strDecElementNames = ((String[])this.decElementNames.toArray(new String[0]));
    int keySize = this.strDecElementNames.length;

    if (keySize == 0) {
      throw new BusinessException("请为此种单据设置一个或多个核销要素!");
    }

    int j = 0;
    int pos = 0;
    int len = this.combineTrack.size();

    for (int i = 0; i < len; ++i) {
      // Always reads index 0, because each pass moves the front row to the end; after len passes
      // the list is back in its original order with the header first.
      oldUpdateTrack = (ArrayList)this.combineTrack.get(0);

      if (i == 0) {
        // The header pass registers DECELEMENT_VAL at the new last position, where each data row's
        // key is appended next.
        oldUpdateTrack.add("DECELEMENT_VAL");
        int size = oldUpdateTrack.size() - 1;
        this.nameValueIndex.put("DECELEMENT_VAL", String.valueOf(size));
        this.combineTrack.add(oldUpdateTrack);
        this.combineTrack.remove(0);
      } else {
        StringBuffer sb = new StringBuffer();

         int k = 0; for (int length = keySize; k < length; ++k) {
          oldTrack = oldUpdateTrack;
          j = Integer.parseInt((String)this.nameValueIndex.get(this.strDecElementNames[k]));

          key = (String)oldTrack.get(j);
          // Both a null and the text "null" become "@", matching NVL(col, '@') on the SQL side, so
          // keys built here compare equal to keys read from BI_BALANCE.
          if (key == null || "null".equals(key)) {
            sb.append("@");
          } else {
            sb.append(key);
          }
          if (k != length - 1)
            sb.append("#");
          else {
            oldUpdateTrack.add(sb.toString());
            this.combineTrack.add(oldUpdateTrack);
            this.combineTrack.remove(0);

            // Keys are separated by ",", then split and put into a HashSet, so each distinct key
            // is queried once, in no set order.
            if (i != len - 1) {
              sb.append(",");
            }
            sbDecVal.append(sb);
          }
        }

      }

    }

    Iterator iter = Arrays.asList(sbDecVal.toString().split(",")).iterator();
    Set set = new HashSet();
    while (iter.hasNext()) {
      set.add(iter.next());
    }
    return ((String[])set.toArray(new String[0]));
  }

  /**
   * Example: ["A", "START_DATE", "B"] gives ["2"], the 1-based position of every name containing
   * DATE.
   */
  public List produceDateIndex(String[] str) {
    List dateIndex = new ArrayList();
    int i = 0; for (int len = str.length; i < len; ++i) {
      if (str[i].lastIndexOf("DATE") != -1) {
        dateIndex.add(String.valueOf(i + 1));
      }
    }
    return dateIndex;
  }

  /**
   * Each row gets its own new balance id; the track rows and balance rows are then inserted from
   * the same rows, track first.
   */
  public boolean saveSingleTrack() throws BusinessException {
    this.singleTrack = addBalanceId(this.singleTrack);
    String insertTrackSql = BiImportPub.constructInsertBitrack();
    String insertBalanceSql = BiImportPub.constructInsertBibalance();

    this.singleTrack = removeAt(this.singleTrack);
    List trackParams = produceParams(this.singleTrack, this.trackParameter);
    List balanceParams = produceParams(this.singleTrack, this.balanceParameter);
    try
    {
      executeInserts(this.ds, insertTrackSql, trackParams, this.trackDateIndex);
      executeInserts(this.ds, insertBalanceSql, balanceParams, this.balanceDateIndex);
    }
    catch (Exception e) {
      e.printStackTrace();
      logger.error("保存单条时出错！", e);
      throw new BusinessException("保存单条时出错！");
    }
    return true;
  }

  /**
   * Changes the rows in place and returns the same list; the header is skipped. The decAt columns
   * are expected to hold non-null values.
   */
  public List removeAt(List old) {
    List newList = new ArrayList();
    ArrayList obj = null;
    int i = 1; for (int len = old.size(); i < len; ++i) {
      obj = (ArrayList)old.get(i);

      for (int k = 0; k < this.decAtParameterIndex.length; ++k) {
        if (((String)obj.get(Integer.parseInt(this.decAtParameterIndex[k]))).equals("@"))
          obj.set(Integer.parseInt(this.decAtParameterIndex[k]), "");
      }
    }
    return old;
  }
  /**
   * A name missing from nameValueIndex leaves a null entry in the result.
   */
  public String[] prdcDecAtIndex() {
    int len = this.decAtParameter.length;
    String[] decAt = new String[len];

    for (int i = 0; i < len; ++i) {
      decAt[i] = ((String)this.nameValueIndex.get(this.decAtParameter[i]));
    }
    return decAt;
  }
  /**
   * insertBalance chooses whether balance rows are inserted along with the track rows;
   * splitTrack's new-key rows need both, and reused-key rows need only tracks.
   */
  public void insertDecSingle(ArrayList singleTrackS, boolean insertBalance) throws BusinessException {
    String insertTrackSql = BiImportPub.constructInsertBitrack();
    List trackParams = produceParams(singleTrackS, this.trackParameter);
    String insertBalanceSql = null;
    List balanceParams = null;
    if (insertBalance) {
      insertBalanceSql = BiImportPub.constructInsertBibalance();
      balanceParams = produceParams(singleTrackS, this.balanceParameter);
    }
    try
    {
      executeInserts(this.ds, insertTrackSql, trackParams, this.trackDateIndex);
      if (insertBalance)
        executeInserts(this.ds, insertBalanceSql, balanceParams, this.balanceDateIndex);
    }
    catch (Exception e)
    {
      logger.error("合并的情况下保存单条时出错！", e);
      throw new BusinessException("合并的情况下保存单条时出错！");
    }
  }

  /**
   * Gives each data row a fresh BI_BALANCE id, used both as its own balance and as its target.
   */
  public List addBalanceId(List singleTrack)
    throws BusinessException
  {
    int targetBalanceIdIndex = Integer.parseInt((String)this.nameValueIndex.get("TARGET_BALANCE_ID"));

    int balanceIdIndex = Integer.parseInt((String)this.nameValueIndex.get("BI_BALANCE_ID"));
    ArrayList track = null;
    List resultList = new ArrayList();
    String balanceId = null;

    int len = singleTrack.size();
    for (int i = 1; i < len; ++i) {
      track = (ArrayList)singleTrack.get(i);
      TableData td = new TableData();
      td.setField("NO_FIELD", "BI_BALANCE");
      balanceId = produceId(td);
      track.set(targetBalanceIdIndex, balanceId);
      track.set(balanceIdIndex, balanceId);
    }
    return singleTrack;
  }

  /**
   * Runs every row as one batch on one statement and returns the number of rows, not the driver's
   * counts. With no params it runs the statement once without binds. Failures are logged and
   * rethrown as RuntimeException.
   */
  public int executeInserts(DataSource dataSource, String strSQL, List params, List index) throws Exception
  {
    int tt = 0;
    Connection conn = null;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      conn = dataSource.getConnection();
      preparedStatement = conn.prepareStatement(strSQL);
      if ((null != params) && (params.size() > 0)) {
        for (int i = 0; i < params.size(); ++i) {
          Object[] p = ((ArrayList)params.get(i)).toArray();
          setStatementParameters(preparedStatement, p, index);
          preparedStatement.addBatch();
        }
        preparedStatement.executeBatch();
        tt = params.size();
      } else {
        tt = preparedStatement.executeUpdate();
      }
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      throw new RuntimeException(ex);
    } finally {
      DBHelper.closeConnection(conn, preparedStatement, (ResultSet)null);
    }
    return tt;
  }

  /**
   * Example: parameters [X, Y] with X at column 4 and Y at column 1 give one list [row[4], row[1]]
   * per data row; the header is skipped.
   */
  public List produceParams(List where, String[] parameters) {
    List params = new ArrayList();

    List paramList = new ArrayList();
    List aParam = null;
    String param = null;

    int i = 1; for (int len = where.size(); i < len; ++i) {
      aParam = (ArrayList)where.get(i);
      paramList = new ArrayList();
      int j = 0; for (int length = parameters.length; j < length; ++j) {
        paramList.add(aParam.get(Integer.parseInt((String)this.nameValueIndex.get(parameters[j]))));
      }
      params.add(paramList);
    }
    return params;
  }

  public boolean delBiImport()
    throws BusinessException
  {
    StringBuffer sb = new StringBuffer();

    sb.append("DELETE BI_IMPORT WHERE MANAGE_CODE = '01' AND ADJUST_CODE = '101'");
    String sql = sb.toString();
    // Returns true whenever executeUpdate returns normally.
    DBHelper.executeUpdate(this.ds, sql, null);
    return true;
  }

  public void discerption(List where)
    throws BusinessException
  {
    List list = new ArrayList();
    ArrayList obj = null;
    ArrayList tempList = null;

    // The header is added to both lists as the same object.
    list = (ArrayList)where.get(0);
    this.singleTrack.add(list);
    this.combineTrack.add(list);

    int paytypeIndex = list.indexOf("PAYTYPE_CODE");
    int manageIndex = list.indexOf("MANAGE_CODE");

    for (int i = 1; i < where.size(); ++i) {
      obj = (ArrayList)where.get(i);
      // For levels 001 and 002 the switch atBiTrack alone routes every row; otherwise the payment
      // type decides.
      if ((this.biLevel.equals("001")) || (this.biLevel.equals("002"))) {
        if (this.atBiTrack.equals("1"))
          this.singleTrack.add(obj);
        else
          this.combineTrack.add(obj);
      }
      else {
        String paytype = (String)obj.get(paytypeIndex);
        String manageCode = (String)obj.get(manageIndex);

        // Uses the first two characters of the payment type; a value shorter than two characters
        // throws StringIndexOutOfBoundsException.
        String str = paytype.substring(0, 2);
        if (str.equals("01")) {
          // The manage code decides, through the adpTrack or cdpTrack mode, whether a row goes
          // single.
          if (isSingle(this.adpTrack, manageCode))
            this.singleTrack.add(obj);
          else
            this.combineTrack.add(obj);
        }
        else if (str.equals("02")) {
          if (isSingle(this.cdpTrack, manageCode))
            this.singleTrack.add(obj);
          else
            this.combineTrack.add(obj);
        }
        else {
          throw new BusinessException(new StringBuffer().append("没有这种类型的支付方式：").append(paytype).toString());
        }
      }
    }
  }

  /**
   * Modes: 0 never single, 1 always single, 2 single only when the second argument is "02", 3 only
   * when it is "01", and any other number single; a non-numeric mode throws NumberFormatException.
   * discerption passes the manage code as the second argument.
   */
  public boolean isSingle(String adpOs, String paytypeCode)
  {
    switch (Integer.valueOf(adpOs)) {
    case 0:
      return false;
    case 1:
      return true;
    case 2:
      if (paytypeCode.equals("02"))
        return true;
      return false;
    case 3:
      if (paytypeCode.equals("01"))
        return true;
      return false;
    }
    return true;
  }

  public List addNameValueToList(List oldList, String[] names)
    throws BusinessException
  {
    // One INPUT_GROUP_ID is generated and shared by every row of this run.
    TableData td = new TableData();
    td.setField("NO_FIELD", "INPUT_GROUP_ID");
    String id = produceId(td);
    int length = names.length;
    List list = null;

    list = (ArrayList)oldList.get(0);

    // indexOf gives -1 for a missing column, which would make track.get throw.
    int indexCurrency = list.indexOf("CUR_MONEY");
    int indexCurrencyCode = list.indexOf("CO_CODE");
    int indexProjectCode = list.indexOf("PROJECT_CODE");
    ArrayList track = null;

    // The new columns are indexed after the existing ones. The header row and nameValueIndex must
    // grow in step, because each data row gets the nine values below in the same order as names.
    int size = this.nameValueIndex.keySet().size();

    for (int i = 0; i < length; ++i) {
      list.add(names[i]);
      this.nameValueIndex.put(names[i], String.valueOf(size));
      ++size;
    }

    int k = 1; for (int len = oldList.size(); k < len; ++k) {
      track = (ArrayList)oldList.get(k);
      String moneyType = (String)track.get(indexCurrency);
      String coCode = (String)track.get(indexCurrencyCode);
      String projectCode = (String)track.get(indexProjectCode);
      TableData td2 = new TableData();
      td2.setField("CO_CODE", coCode);
      td2.setField("PROJECT_CODE", projectCode);
      td2.setField("NO_FIELD", "BI_TRACK_ID");
      td2.setField("MANAGE_CODE", "01");
      // SEQU is the row's 1-based position in the result.
      td2.setField("SEQU", String.valueOf(k));

      // Values are appended in the same order as names: track id, group id, adjust code, target
      // code, the two "@" balance ids, money from CUR_MONEY, status "3" and carry-down "0".
      track.add(produceId(td2));
      track.add(id);
      track.add("101");
      track.add("01");
      track.add("@");
      track.add("@");
      track.add(moneyType);
      track.add("3");
      track.add("0");
    }
    return oldList;
  }

  public String produceId(TableData td) throws BusinessException {
    String flag = td.getFieldValue("NO_FIELD");
    String id = null;
    NumTool num = new NumTool();
    String biLevelChat = null;
    // The level picks the number series; an unknown level throws before any id kind is checked.
    if (this.biLevel.equals("001"))
      biLevelChat = "BI_ABI_XXX";
    else if (this.biLevel.equals("002"))
      biLevelChat = "BI_TBI_XXX";
    else if (this.biLevel.equals("003"))
      biLevelChat = "BI_DBI_XXX";
    else {
      throw new BusinessException(new StringBuffer().append("没有这种指标单据要素类型：").append(this.biLevel).toString());
    }

    if (flag.equals("INPUT_GROUP_ID")) {
      id = num.getNo(biLevelChat, "INPUT_GROUP_ID", new TableData());
    }
    else if (flag.equals("BI_TRACK_ID")) {
      id = num.getNo(biLevelChat, "BI_TRACK_ID", td);
    }
    else if (flag.equals("BI_BALANCE")) {
      // BI_BALANCE ids come from AutoNum and ignore the fields in td; an unrecognised NO_FIELD
      // value returns null.
      id = new AutoNum().getNum("BI_BALANCE", null, null, new TableData());
    }
    return id;
  }

  /**
   * Returns a header row of column names followed by one row per record. When flag1 is true it
   * also replaces nameValueIndex with 0-based column positions.
   */
  public List queryMultiRow(DataSource dataSource, String strSQL, Object[] params, boolean flag1)
  {
    if (flag1) {
      this.nameValueIndex = new HashMap();
    }
    Connection conn = null;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    List resultList = new ArrayList();
    List _resultList = null;
    try {
      conn = dataSource.getConnection();
      preparedStatement = conn.prepareStatement(strSQL);
      if ((null != params) && (params.length > 0)) {
        setStatementParameters(preparedStatement, params, null);
      }
      resultSet = preparedStatement.executeQuery();
      _resultList = new ArrayList();
      String columnName = null;
      ResultSetMetaData meta = resultSet.getMetaData();
      int ii = 1; for (int len = meta.getColumnCount(); ii <= len; ++ii) {
        columnName = meta.getColumnName(ii);
        if (flag1)
          this.nameValueIndex.put(columnName, String.valueOf(ii - 1));
        _resultList.add(columnName);
      }

      resultList.add(_resultList);
      String columnValue = null;
      while (resultSet.next()) {
        _resultList = new ArrayList();
        int j = 1; for (int k = meta.getColumnCount(); j <= k; ++j) {
          // Every value is read with getString, so money and dates arrive as text and are parsed
          // later.
          columnValue = resultSet.getString(j);
          _resultList.add(columnValue);
        }

        resultList.add(_resultList);
      }
    } catch (SQLException e) {
      logger.error(strSQL, e);
      throw new RuntimeException(e);
    } finally {
      DBHelper.closeConnection(conn, preparedStatement, resultSet);
    }
    return resultList;
  }

  private void setStatementParameters(PreparedStatement preparedStatement, Object[] params, List dateIndex) throws SQLException
  {
    for (int i = 0; i < params.length; ++i) {
      Object o = params[i];

      if (null == o)
        preparedStatement.setNull(i + 1, 1);
      else if ((dateIndex != null) && (dateIndex.contains(String.valueOf(i + 1))))
        preparedStatement.setDate(i + 1, Date.valueOf(getDateStr(o.toString())));
      else
        preparedStatement.setObject(i + 1, o);
    }
  }

  private String getDateStr(String date)
  {
    if (date != null) {
      // Example: "2001-02-03 10:00:00.0" gives "2001-02-03".
      return date.split(" ")[0];
    }
    return null;
  }

  private String getBiImportWhereSql()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(" MANAGE_CODE = '01'");
    return buffer.toString();
  }

  private void processPaytypeCode(List data)
    throws BusinessException
  {
    ArrayList columns = (ArrayList)data.get(0);
    // Reads the PROJECT_CODE column and passes each row's value to updateRightPayType together
    // with manage code '01'.
    int paytypeIndex = columns.indexOf("PROJECT_CODE");
    if (data.size() > 1) {
      for (int index = 1; index < data.size(); ++index) {
        List row = (ArrayList)data.get(index);

        String paytypeCode = (String)row.get(paytypeIndex);

        TableData record = new TableData();
        record.setField("PROJECT_CODE", paytypeCode);
        record.setField("MANAGE_CODE", "01");
        this.biimportpub.updateRightPayType(record);
      }
    }
  }

  private void processProjectPay(Connection conn) throws BusinessException {
    // Runs getReportData once for each project code returned for manage code '02'.
    Delta records = getProjectData(conn);
    BIImport biImport = new BIImport();

    if (!(records.isEmpty()))
      for (Iterator iter = records.iterator(); iter.hasNext(); ) {
        TableData record = (TableData)iter.next();
        biImport.getReportData(conn, record);
      }
  }

  private Delta getProjectData(Connection conn)
    throws BusinessException
  {
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT PROJECT_CODE FROM BI_IMPORT WHERE MANAGE_CODE = '02'");

    Delta delta = new Delta();
    // The Delta created above is replaced by the query result.
    delta = DBHelper.queryToDelta(sql.toString(), null);

    return delta;
  }
}

/*
 * Rewrites the AS_NO auto-numbering rows for one subsystem prefix so that counters are keyed by
 * master table plus number field. The constructor does the whole job. It runs a count query and,
 * depending on the result, performs a fixed SQL sequence through AS_NO_TEMP. Every step goes
 * through DBHelper on the same DataSource and filters compo_id by the prefix followed by a %
 * wildcard.
 */
package com.gartetia.gk.common;

import com.gartetia.gp.pub.DBHelper;

import javax.sql.DataSource;

/**
 * 将AS_NO表里的原有自动编号，升级成按主表和编号字段划分的自动编号
 */
public class AutoNumUpgradeBean {
	private DataSource ds = null;
	private String subSystem = null;
	/**
	 * Counts AS_NO rows whose compo_id starts with the prefix and whose component in AS_COMPO has
	 * a non-null no_field; the prefix plus % is bound as the only parameter.
	 */
	private final String isAlreadyUpgradeSql = "select count(*) from as_no a where compo_id like ? "
			+ " and exists (select * from as_compo where no_field is not null and compo_id=a.compo_id)";
	/**
	 * @param ds 数据源
	 * @param subSystem 需要升级的子系统名（部件编号前缀）
	 */
	public AutoNumUpgradeBean(DataSource ds, String subSystem) {
		this.ds = ds;
		this.subSystem = subSystem;
		// The upgrade runs during construction, so creating an instance is enough to trigger it;
		// it runs only when isAlreadyUpgrade returns false, which happens when the count is
		// non-zero.
		if (!isAlreadyUpgrade()) {
			upgradeOracle();
		}
	}
	/**
	 * Order matters: the prefix's temp rows are cleared first so the insert does not stack on
	 * earlier results, then grouped maxima are staged, old rows matched in v_as_no are deleted,
	 * and the staged rows are copied back. The new compo_id joins master_tab_id and no_field with
	 * the Oracle || operator, and cur_index keeps the highest index per group, e.g. indexes 5 and
	 * 9 in one group give 9.
	 */
	private void upgradeOracle() {
		// 清空AS_NO_TEMP表
		DBHelper.executeUpdate(this.ds,
				new StringBuffer().append("delete from AS_NO_TEMP where compo_id like '").append(subSystem)
						.append("%' ").toString(), null);
		// 按主表和编号字段汇总写入AS_NO_TEMP表
		DBHelper.executeUpdate(this.ds,
				new StringBuffer()
						.append("insert into AS_NO_TEMP(compo_id,fix_segs,cur_index) select master_tab_id || no_field, new_segs fix_segs,max(cur_index) max_index from v_as_no where compo_id like '")
						.append(subSystem).append("%' group by new_segs, master_tab_id, no_field ").toString(), null);
		// 删除as_no表里相同的fix_segs记录
		DBHelper.executeUpdate(this.ds,
				new StringBuffer()
						.append("delete from as_no a where exists (select * from v_as_no b where b.compo_id=a.compo_id and b.fix_segs=a.fix_segs) and compo_id like '")
						.append(subSystem).append("%'").toString(), null);
		// 向as_no表添加升级结果
		DBHelper.executeUpdate(this.ds,
				new StringBuffer().append("insert into as_no select * from as_no_temp where compo_id like '")
						.append(subSystem).append("%'").toString(), null);
	}
	/**
	 * Follows the same staging, delete and copy-back as the Oracle path, but joins strings with +
	 * and starts directly with the insert.
	 */
	private void upgradeSqlServer() {
		// 向as_no_temp表写入升级结果
		DBHelper.executeUpdate(this.ds,
				new StringBuffer()
						.append("insert into as_no_temp(compo_id,fix_segs,cur_index) select master_tab_id + no_field, new_segs fix_segs,max(cur_index) max_index from v_as_no b where compo_id like '")
						.append(subSystem).append("%' group by new_segs, master_tab_id, no_field").toString(), null);

		// 删除as_no表里相同的fix_segs记录
		DBHelper.executeUpdate(this.ds,
				new StringBuffer()
						.append("delete from as_no where compo_id like '").append(subSystem).append(
								"%' and exists (select * from as_no a,v_as_no b where b.compo_id=a.compo_id and b.fix_segs=a.fix_segs) ")
						.toString(), null);
		// 向as_no表添加升级结果
		DBHelper.executeUpdate(this.ds,
				new StringBuffer().append("insert into as_no select * from as_no_temp where compo_id like '").append(
						subSystem).append("%'").toString(), null);
	}
	private boolean isAlreadyUpgrade() {
		// The single query value is turned into text and parsed, so a null or non-numeric result
		// throws NumberFormatException.
		int count = Integer.parseInt(String.valueOf(DBHelper.queryOneValue(this.ds, this.isAlreadyUpgradeSql, new String[] { new StringBuffer().append(this.subSystem).append("%").toString() })));
		return (count == 0 ? true : false);
	}

}

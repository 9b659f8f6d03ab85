/*
 * Stand-in for the absent ledger's voucher manager (Spring bean "voucherManager"), written from the
 * callers in src/main/java (common/Account): IVoucherManager, IVoucher, IVoucherItem and IAssistant.
 * save() writes the voucher into GL_VOU_HEAD, its items into GL_VOU_DETAIL and their assistants into
 * GL_VOU_DETAIL_ASS, on the caller's connection (DAOFactory, so inside its transaction). The voucher
 * id is the voucher number: the next number of the company's account set in the fiscal year. Like a
 * ledger, save() refuses a voucher whose debits and credits differ.
 */
package com.gartetia.pubInterface;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.gartetia.gp.pub.DBHelper;

public class VoucherManager implements IVoucherManager {

	public IVoucher createVoucher(String coCode, String accountId, int year, int month) {
		return new Voucher(coCode, accountId, year, month);
	}

	private static BigDecimal money(double amount) {
		return BigDecimal.valueOf(amount).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	public static class Voucher implements IVoucher {
		private final String coCode;
		private final String accountId;
		private final int year;
		private final int month;
		private Date createDate;
		private Date voucherDate;
		private String status;
		private String source;
		private String sourceZH;
		private String compoSource;
		private String creator;
		private String voucherType;
		private String description;
		private List items = new ArrayList();
		private String voucherId;

		Voucher(String coCode, String accountId, int year, int month) {
			this.coCode = coCode;
			this.accountId = accountId;
			this.year = year;
			this.month = month;
		}

		public IVoucherItem createVoucherItem(String subjectCode) {
			Item item = new Item(subjectCode);
			items.add(item);
			return item;
		}

		public IVoucherItem findOrCreateVoucherItem(String subjectCode) {
			for (Iterator it = items.iterator(); it.hasNext();) {
				Item item = (Item) it.next();
				if (item.subjectCode.equals(subjectCode)) {
					return item;
				}
			}
			return createVoucherItem(subjectCode);
		}

		private BigDecimal total(int direction) {
			BigDecimal sum = BigDecimal.ZERO.setScale(2);
			for (Iterator it = items.iterator(); it.hasNext();) {
				Item item = (Item) it.next();
				if (item.direction == direction) {
					sum = sum.add(item.amount);
				}
			}
			return sum;
		}

		public void save() throws SQLException {
			BigDecimal debit = total(1);
			BigDecimal credit = total(-1);
			if (items.isEmpty() || debit.compareTo(credit) != 0) {
				throw new SQLException("voucher not balanced: debit " + debit + ", credit " + credit);
			}
			Object last = DBHelper.queryOneValue("SELECT MAX(TO_NUMBER(VOU_NO)) FROM GL_VOU_HEAD WHERE CO_CODE=?"
					+ " AND ACCOUNT_ID=? AND FISCAL=? AND REGEXP_LIKE(VOU_NO, '^[0-9]+$')",
					new Object[] { coCode, accountId, new Integer(year) });
			String vouNo = String.format("%04d", last == null ? 1 : ((Number) last).intValue() + 1);
			DBHelper.executeUpdate("INSERT INTO GL_VOU_HEAD (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, FISC_PERD, VOU_DATE,"
					+ " CREATE_DATE, VOU_TYPE_ID, VOU_STATUS, SOURCE, SOURCE_ZH, COMPO_SOURCE, INPUTOR, VOU_DESC, AMT_DR,"
					+ " AMT_CR) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { vouNo, coCode,
					accountId, new Integer(year), new Integer(month), voucherDate == null ? null : voucherDate.toString(),
					createDate, voucherType, status, source, sourceZH, compoSource, creator, description, debit, credit });
			voucherId = vouNo;
			writeItems();
		}

		private void writeItems() throws SQLException {
			int assSeq = 0;
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.get(i);
				Object[] key = { voucherId, coCode, accountId, new Integer(year), new Integer(i + 1) };
				DBHelper.executeUpdate("INSERT INTO GL_VOU_DETAIL (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_SEQ, DR_CR,"
						+ " ACC_CODE, VOU_DESC, STAD_AMT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { key[0],
						key[1], key[2], key[3], key[4], String.valueOf(item.direction), item.subjectCode,
						item.description, item.amount });
				for (Iterator it = item.assistants.iterator(); it.hasNext();) {
					Assistant a = (Assistant) it.next();
					Object[] row = new Object[] { key[0], key[1], key[2], key[3], key[4], new Integer(++assSeq),
							String.valueOf(a.direction), money(a.amount), a.inOutCompany, a.currencyCode, a.bodno,
							a.itemCode, a.outlayCode, a.budgetCode, a.budgetCode, a.items[0], a.items[1], a.items[2],
							a.items[3], a.items[4], a.items[5], a.items[6], a.items[7] };
					DBHelper.executeUpdate("INSERT INTO GL_VOU_DETAIL_ASS (VOU_NO, CO_CODE, ACCOUNT_ID, FISCAL, VOU_SEQ,"
							+ " ASS_SEQ, DR_CR, STAD_AMT, IN_OUT_CO_CODE, CURRENCY_CODE, BODNO, ITEM_CODE, OUTLAY_CODE,"
							+ " BUDGET_CODE, B_ACC_CODE, ACC_ITEM1, ACC_ITEM2, ACC_ITEM3, ACC_ITEM4, ACC_ITEM5, ACC_ITEM6,"
							+ " ACC_ITEM7, ACC_ITEM8) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
							+ " ?, ?)", row);
				}
			}
		}

		/** Folds items of equal subject and direction into the first one, and rewrites the saved lines. */
		public void mergesubject() throws SQLException {
			List merged = new ArrayList();
			for (Iterator it = items.iterator(); it.hasNext();) {
				Item item = (Item) it.next();
				Item into = null;
				for (Iterator m = merged.iterator(); m.hasNext() && into == null;) {
					Item candidate = (Item) m.next();
					if (candidate.subjectCode.equals(item.subjectCode) && candidate.direction == item.direction) {
						into = candidate;
					}
				}
				if (into == null) {
					merged.add(item);
				} else {
					into.assistants.addAll(item.assistants);
					into.amount = into.amount.add(item.amount);
				}
			}
			items = merged;
			if (voucherId != null) {
				Object[] key = { voucherId, coCode, accountId, new Integer(year) };
				String where = " WHERE VOU_NO=? AND CO_CODE=? AND ACCOUNT_ID=? AND FISCAL=?";
				DBHelper.executeUpdate("DELETE FROM GL_VOU_DETAIL_ASS" + where, key);
				DBHelper.executeUpdate("DELETE FROM GL_VOU_DETAIL" + where, key);
				writeItems();
			}
		}

		public String getVoucherID() {
			return voucherId;
		}

		public void setCreateDate(Date createDate) {
			this.createDate = createDate;
		}

		public void setVoucherDate(Date voucherDate) {
			this.voucherDate = voucherDate;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setSourceZH(String sourceName) {
			this.sourceZH = sourceName;
		}

		public void setCompoSource(String compoId) {
			this.compoSource = compoId;
		}

		public void setCreator(String userId) {
			this.creator = userId;
		}

		public void setVoucherType(String voucherType) {
			this.voucherType = voucherType;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	public static class Item implements IVoucherItem {
		private final String subjectCode;
		private final List assistants = new ArrayList();
		private int direction;
		private BigDecimal amount = BigDecimal.ZERO.setScale(2);
		private String description;

		Item(String subjectCode) {
			this.subjectCode = subjectCode;
		}

		public IAssistant createAssistant() {
			return new Assistant();
		}

		public void addAssistant(IAssistant assistant) {
			assistants.add(assistant);
		}

		public void setDirection(int direction) {
			this.direction = direction;
		}

		public double caculateAmount() {
			BigDecimal sum = BigDecimal.ZERO;
			for (Iterator it = assistants.iterator(); it.hasNext();) {
				sum = sum.add(money(((Assistant) it.next()).amount));
			}
			return sum.doubleValue();
		}

		public void setAmount(double amount) {
			this.amount = money(amount);
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	/** The eight assisting items (ACC_ITEM1..8) are set and read by name (Account: setItemN/getItemN). */
	public static class Assistant implements IAssistant {
		private int direction;
		private double amount;
		private String inOutCompany;
		private String currencyCode;
		private String bodno;
		private String itemCode;
		private String outlayCode;
		private String budgetCode;
		private final String[] items = new String[8];

		public void setDirection(int direction) {
			this.direction = direction;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public void setInOutCompany(String coCode) {
			this.inOutCompany = coCode;
		}

		public void setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
		}

		public void setBodno(String bodNo) {
			this.bodno = bodNo;
		}

		public void setItemCode(String projectCode) {
			this.itemCode = projectCode;
		}

		public void setOutlayCode(String outlayCode) {
			this.outlayCode = outlayCode;
		}

		public void setBudgetCode(String budgetCode) {
			this.budgetCode = budgetCode;
		}

		public void setItem1(String v) { items[0] = v; }
		public void setItem2(String v) { items[1] = v; }
		public void setItem3(String v) { items[2] = v; }
		public void setItem4(String v) { items[3] = v; }
		public void setItem5(String v) { items[4] = v; }
		public void setItem6(String v) { items[5] = v; }
		public void setItem7(String v) { items[6] = v; }
		public void setItem8(String v) { items[7] = v; }
		public String getItem1() { return items[0]; }
		public String getItem2() { return items[1]; }
		public String getItem3() { return items[2]; }
		public String getItem4() { return items[3]; }
		public String getItem5() { return items[4]; }
		public String getItem6() { return items[5]; }
		public String getItem7() { return items[6]; }
		public String getItem8() { return items[7]; }
	}
}

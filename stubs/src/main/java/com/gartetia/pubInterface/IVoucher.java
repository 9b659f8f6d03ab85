/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IVoucher, written from the callers in
 * src/main/java: one ledger voucher (GL_VOU_HEAD) built by common/Account; getVoucherID() is null
 * until save() succeeds.
 */
package com.gartetia.pubInterface;

import java.sql.Date;
import java.sql.SQLException;

public interface IVoucher {

	IVoucherItem createVoucherItem(String subjectCode);

	/** The voucher's existing item for this subject, else a new one. */
	IVoucherItem findOrCreateVoucherItem(String subjectCode);

	void save() throws SQLException;

	/** Merges the saved voucher's items of equal subject and direction. */
	void mergesubject() throws SQLException;

	String getVoucherID();

	void setCreateDate(Date createDate);

	void setVoucherDate(Date voucherDate);

	void setStatus(String status);

	void setSource(String source);

	void setSourceZH(String sourceName);

	void setCompoSource(String compoId);

	void setCreator(String userId);

	void setVoucherType(String voucherType);

	void setDescription(String description);
}

/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IVoucherItem, written from the callers in
 * src/main/java: one voucher line (GL_VOU_DETAIL) of a subject; direction 1 debit, -1 credit.
 */
package com.gartetia.pubInterface;

public interface IVoucherItem {

	IAssistant createAssistant();

	void addAssistant(IAssistant assistant);

	void setDirection(int direction);

	/** The sum of the amounts of the assistants added so far. */
	double caculateAmount();

	void setAmount(double amount);

	void setDescription(String description);
}

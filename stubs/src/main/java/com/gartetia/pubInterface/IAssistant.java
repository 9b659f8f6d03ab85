/*
 * Stand-in for the absent interface com.gartetia.pubInterface.IAssistant, written from the callers in
 * src/main/java: the assisting accounting of a voucher line (GL_VOU_DETAIL_ASS).
 */
package com.gartetia.pubInterface;

public interface IAssistant {

	void setDirection(int direction);

	void setAmount(double amount);

	void setInOutCompany(String coCode);

	void setCurrencyCode(String currencyCode);

	void setBodno(String bodNo);

	void setItemCode(String projectCode);

	void setOutlayCode(String outlayCode);

	void setBudgetCode(String budgetCode);
}

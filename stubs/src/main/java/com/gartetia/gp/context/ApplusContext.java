/*
 * Stand-in for the absent platform's ApplusContext, written from the callers in src/main/java:
 * the Spring application context (set when the context starts this bean), and transaction beans:
 * a new instance whose public methods each run in one transaction over the program's data source.
 */
package com.gartetia.gp.context;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.interceptor.MatchAlwaysTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

public class ApplusContext implements ApplicationContextAware {

	private static ApplicationContext context;

	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}

	public static Object getTransactionBean(Class beanClass) {
		RuleBasedTransactionAttribute attribute = new RuleBasedTransactionAttribute();
		attribute.getRollbackRules().add(new RollbackRuleAttribute(Exception.class));
		MatchAlwaysTransactionAttributeSource source = new MatchAlwaysTransactionAttributeSource();
		source.setTransactionAttribute(attribute);
		ProxyFactory factory = new ProxyFactory(BeanUtils.instantiateClass(beanClass));
		factory.setProxyTargetClass(true);
		factory.addAdvice(new TransactionInterceptor(
				(PlatformTransactionManager) context.getBean("transactionManager"), source));
		return factory.getProxy();
	}
}

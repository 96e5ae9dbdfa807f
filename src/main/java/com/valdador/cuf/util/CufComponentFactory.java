package com.valdador.cuf.util;

import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

/**
 * The components of the custom extensions for code that Spring does not create: each one is the
 * root context's bean of its type.
 */
public class CufComponentFactory {

	public static QueryExecutor getQueryExecutor() {
		return SpringContext.getBean(QueryExecutor.class);
	}

	public static MailSender getMailSender() {
		return SpringContext.getBean(MailSender.class);
	}
}

/*
 * Wraps one outgoing MimeMessage with the retry state MailBuffer uses to decide when it may go out
 * again. MailBuffer checks shouldResendNow before releasing it, calls notifyAttempt as it does,
 * and uses attemptsExceed to refuse re-buffering once the limit is used up. The address and
 * subject getters serve toString for log lines, turning a MessagingException into empty text.
 */
package com.talrarex.email.buffer;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

/**
 * Represents an e-mail message with contextual data, such as sending information, retries, etc.
 *
 */
class BufferedMessage {

	private final MimeMessage message;
	private final int maxAttempts;
	/**
	 * Retry delay in milliseconds, since it is compared with System.currentTimeMillis.
	 */
	private final long resentTime;

	private int attempt;
	private long lastAttemptTime;

	public BufferedMessage(MimeMessage message, int maxAttempts, long resentTime) {
		Assert.notNull(message);
		Assert.isTrue(maxAttempts > 0);
		Assert.isTrue(resentTime > 0);
		this.message = message;
		this.maxAttempts = maxAttempts;
		this.resentTime = resentTime;
	}

	/**
	 * A message never tried is ready at once; otherwise more than resentTime must have passed
	 * since the last attempt, e.g. last attempt at 10000 with resentTime 5000 is ready from 15001.
	 */
	public boolean shouldResendNow() {
		long now = System.currentTimeMillis();
		if (attempt == 0) return true;
		// must meet preconditions: [attempts remain] and [resent time exceeded]
		return attempt < maxAttempts && (lastAttemptTime + resentTime < now);
	}
	
	/**
	 * True once attempt has reached maxAttempts: with maxAttempts 3, attempts 0 to 2 give false
	 * and 3 gives true.
	 */
	public boolean attemptsExceed() {
		return attempt + 1 > maxAttempts;
	}

	public void notifyAttempt() {
		// MailBuffer never keeps a message whose attempts are exceeded, so this state is not
		// reached through it.
		if (attemptsExceed()) throw new IllegalStateException("Max attempts [" + maxAttempts + "] limit reached");
		lastAttemptTime = System.currentTimeMillis();
		attempt++;
	}

	public MimeMessage getMessage() {
		return message;
	}
	
	public int getAttempt() {
		return attempt;
	}
	
	public String getTo() {
		try {
			String[] to = addresessAsString(message.getRecipients(MimeMessage.RecipientType.TO));
			return StringUtils.join(to, ", ");
		} catch (MessagingException e) {
			return "";
		}
	}
	
	public String getFrom() {
		try {
			String[] to = addresessAsString(message.getFrom());
			return StringUtils.join(to, ", ");
		} catch (MessagingException e) {
			return "";
		}
	}
	
	public String getSubject() {
		try {
			return message.getSubject();
		} catch (MessagingException e) {
			return "";
		}
	}

	private String[] addresessAsString(Address[] addresses) {
		// header may be absent
		if (addresses == null) {
			return new String[0];
		}
		String[] to = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			to[i] = addresses[i].toString();
		}
		return to;
	}

	@Override
	public String toString() {
		StringBuilder toString = new StringBuilder(getClass().getSimpleName());
		toString.append("[attempt ").append(attempt).append(" of ").append(maxAttempts).append("]");
		toString.append("(");
		toString.append("to: ").append(getTo());
		toString.append(", from: ").append(getFrom());
		toString.append(", subject: ").append(getSubject());
		toString.append(")");
		return toString.toString();
	}
	
}

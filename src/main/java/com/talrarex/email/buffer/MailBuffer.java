/*
 * Keeps one process-wide list of messages awaiting sending, locked by synchronizing on the list
 * itself. addMessages admits only messages with attempts left; getMessages removes and returns
 * those due now, so failures put back by the sender cycle until sent or out of attempts.
 */
package com.talrarex.email.buffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail buffer is a singleton object holding messages that wait for sending.
 *
 */
class MailBuffer {

	private static final Logger logger = LoggerFactory.getLogger(MailBuffer.class);
	private static final MailBuffer instance = new MailBuffer();

	private final List<BufferedMessage> buffer;
	
	private MailBuffer() {
		buffer = new ArrayList<BufferedMessage>();
	}

	public static MailBuffer getInstance() {
		return instance;
	}
	
	public void addMessage(final BufferedMessage message) {
		addMessages(Collections.singletonList(message));
	}

	public void addMessages(final Collection<BufferedMessage> messages) {
		synchronized (buffer) {
			for (BufferedMessage msg : messages) {
				logger.debug("Buffering e-mail message [{}]", msg);
				if (msg.attemptsExceed()) {
					logger.info("Message will not be buffered due to attempt count exceeded: {}", msg);
				} else {
					buffer.add(msg);
				}
			}
			logger.debug("Buffer contains {} message(s)", buffer.size());
		}
	}

	public List<BufferedMessage> getMessages() {
		List<BufferedMessage> messages;
		synchronized (buffer) {
			messages = new ArrayList<BufferedMessage>();
			if (!buffer.isEmpty()) {
				List<BufferedMessage> remove = new ArrayList<BufferedMessage>();
				for (BufferedMessage message : buffer) {
					if (!message.shouldResendNow()) {
						logger.debug("Message not yet ready to retry attempt [{}]", message);
						continue;
					}
					// Counting happens on hand-out: with maxAttempts 1, the first failure comes
					// back with attempt 1 and is dropped by addMessages.
					message.notifyAttempt();
					messages.add(message);
				}
				// BufferedMessage keeps identity equality, so exactly the returned instances are
				// removed.
				buffer.removeAll(messages);
				buffer.removeAll(remove);
			}
		}
		return messages;
	}

}

package com.talrarex.email.buffer;

import com.talrarex.email.DefaultMailSession;
import com.talrarex.email.override.JavaMailSender;
import com.talrarex.email.override.JavaMailSenderImpl;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.Assert;

/**
 * Mail sender capable of buffering e-mail messages. Messages passed to
 * {@link #send(MimeMessage)} are added to the buffer and sent in background
 * by its internal {@link JavaMailSender}.<br>
 * 
 * Features:
 * <ol>
 * <li>Errors and exception handling: catches {@link MailException} when
 * sending messages and returns failed messages to buffer</li>
 * <li>Resending mechanism: resent e-mail messages in background until sent
 * successfully or attempt limit reached</li>
 * <li>Default mime message format: provides {@link JavaMailSender} configured
 * to use DefaultMailSession</li>
 * </ol>
 * 
 * <table>
 * <tr>
 * <th>Method</th>
 * <th>Action</th>
 * </tr>
 * <tr>
 * <td>{@link #start()}</td>
 * <td>starts resending thread</td>
 * </tr>
 * <tr>
 * <td>
 * {@link #send(org.springframework.mail.javamail.MimeMessageHelper)}</td>
 * <td>adds to buffer</td>
 * </tr>
 * <tr>
 * <td>{@link #send(javax.mail.internet.MimeMessage)}</td>
 * <td>adds to buffer</td>
 * </tr>
 * </table>
 *
 */
public class BufferedMailSender {

	private static final Logger logger = LoggerFactory.getLogger(BufferedMailSender.class);
	/**
	 * Created when the class loads, so the buffering parameters below are read once at that point;
	 * later changes to them are not picked up.
	 */
	private static final BufferedMailSender instance = new BufferedMailSender();
	
	private final JavaMailSender sender;
	private final long period;
	private final int resentTime;
	private final int maxAttempts;
	private boolean initialized;
	private boolean enabled;

	/**
	 * The retry delay and attempt limit go into every BufferedMessage, which rejects values below
	 * 1. The retry delay is cut to int and is later compared against millisecond timestamps.
	 */
	private BufferedMailSender() {
		enabled = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_ENABLED);
		resentTime = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_TRYAFTER).intValue();
		maxAttempts = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_MAXATTEMPTS).intValue();
		period = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_PERIOD);
		sender = createSender();
	}

	private static JavaMailSender createSender() {
		JavaMailSenderImpl sender = new JavaMailSenderImpl();
		Session session = DefaultMailSession.get();
		sender.setDefaultEncoding("UTF-8");
		sender.setSession(session);
		return sender;
	}
	
	public static BufferedMailSender getInstance() {
		return instance;
	}

	public boolean enabled() {
		return enabled;
	}

	/**
	 * May be called only once, and only when buffering is enabled; otherwise Assert.state throws
	 * IllegalStateException. The timer is returned so the caller can cancel it.
	 */
	public synchronized Timer start() {
		Assert.state(enabled, "Not enabled");
		Assert.state(!initialized, "Already initialized");

		// This constructor creates a non-daemon thread, so the timer keeps running until it is
		// cancelled.
		Timer timer = new Timer(getClass().getSimpleName() + " Background Thread");

		// The first flush runs at once, then every period milliseconds. Both Error and Exception
		// are caught because a throwable escaping run() would kill the timer thread and stop every
		// later flush.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					flushBuffer();
				} catch (Error e) {
					logger.error("Flushing mail buffer threw error:", e);
				} catch (Exception e) {
					logger.error("Flushing mail buffer threw exception:", e);
				}
			}
		}, 0, period);

		// Set only after scheduling succeeds, so a failed start (for example a period of zero or
		// less) can be tried again.
		initialized = true;

		return timer;
	}

	/**
	 * The messages returned by the buffer are already removed from it and have had their attempt
	 * counted. Any message not added back here is dropped.
	 */
	private void flushBuffer() throws MessagingException {
		logger.debug("Flushing e-mail messages buffer...");

		List<BufferedMessage> messages = MailBuffer.getInstance().getMessages();

		if (messages.isEmpty()) {
			logger.debug("No messages to send right now");
			return;
		}

		// The array keeps the list order, so both hold the same MimeMessage instances.
		MimeMessage[] mimeMessages = new MimeMessage[messages.size()];

		for (int i = 0; i < mimeMessages.length; i++) {
			BufferedMessage message = messages.get(i);
			logger.debug("Sending message [{}]", message);
			mimeMessages[i] = message.getMessage();
		}

		try {
			logger.info("Sending [{}] e-mail messages in one go...", mimeMessages.length);
			sender.send(mimeMessages);
			logger.info("All messages [{}] were sent successfully", mimeMessages.length);
		} catch (MailSendException e) {
			// Failed messages are keyed by the MimeMessage instances that were passed to send.
			// They are mapped back to their BufferedMessage so that the attempt count carries
			// over. Messages absent from the map were sent and are not re-buffered.
			Map<Object, Exception> failedMessages = e.getFailedMessages();
			Map<MimeMessage, BufferedMessage> map = mimeMessageMapping(messages);
			List<BufferedMessage> failed = new ArrayList<BufferedMessage>();

			for (Object failedMessage : failedMessages.keySet()) {
				BufferedMessage bufferedMessage = map.get(failedMessage);
				logger.error("Failed to sent e-mail message {}", bufferedMessage, e);
				failed.add(bufferedMessage);
			}
			
			// addMessages drops any message that has used up its attempts.
			MailBuffer.getInstance().addMessages(failed);
		} catch (MailException e) {
			// Nothing can be told apart as sent, so every message goes back to the buffer with its
			// current attempt count.
			logger.error("General mail exception occurred. Returning all mail messages to buffer", e);
			MailBuffer.getInstance().addMessages(messages);
		}
	}
	
	/**
	 * Messages built here use the default mail session and UTF-8 encoding.
	 */
	public MimeMessage createMimeMessage() {
		return sender.createMimeMessage();
	}

	/**
	 * Adds to buffer
	 * @param mimeMessage
	 */
	public void send(MimeMessageHelper mimeMessage) {
		send(mimeMessage.getMimeMessage());
	}
	
	/**
	 * Adds to buffer
	 * @param mimeMessage
	 */
	public void send(MimeMessage mimeMessage) {
		// Only buffers the message. Delivery and its failures happen later on the timer thread and
		// are never reported to the caller.
		BufferedMessage mail = new BufferedMessage(mimeMessage, maxAttempts, resentTime);
		MailBuffer.getInstance().addMessage(mail);
	}

	/**
	 * If the same MimeMessage is buffered twice, the later entry wins.
	 */
	private Map<MimeMessage, BufferedMessage> mimeMessageMapping(List<BufferedMessage> messages) {
		Map<MimeMessage, BufferedMessage> map = new HashMap<MimeMessage, BufferedMessage>();
		for (BufferedMessage message : messages) {
			map.put(message.getMessage(), message);
		}
		return map;
	}
	
}

package com.talrarex.PlusEFaktura.util;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Buduje {@link Email} z wiadomosci javax.mail.
 */
public interface EmailBuilder {

	Email build(Message message) throws MessagingException, IOException;
}

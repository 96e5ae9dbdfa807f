package com.talrarex.PlusEFaktura.util;

import java.io.File;

import javax.mail.Message;

/**
 * Zamienia wiadomosc e-mail na plik PDF.
 */
public interface MailToPdfConverter {

	File convert(Message message, AdditionalOptions additionalOptions);
}

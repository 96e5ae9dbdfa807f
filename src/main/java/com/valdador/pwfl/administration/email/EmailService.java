package com.valdador.pwfl.administration.email;

/**
 * Sends e-mails through the mail server that the system parameters name.
 */
public interface EmailService {

    /**
     * @throws com.valdador.pwfl.util.exception.ServiceException when the e-mail cannot be sent
     */
    void send(EmailMessage emailMessage);
}

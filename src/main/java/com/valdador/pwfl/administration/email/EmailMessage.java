package com.valdador.pwfl.administration.email;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * An e-mail to send: its recipients and subject, and its body made from a template whose
 * placeholders are replaced by the parameters.
 */
@Getter
@Builder
public class EmailMessage {

    @Singular
    private final List<String> recipients;

    private final String subject;

    private final InputStream templateInputStream;

    private final Map<String, String> params;

    private final boolean isHtml;
}

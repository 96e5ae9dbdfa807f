/*
 * Sends a chat prompt to an HTTP prompt proxy and returns the raw reply. chat loads the default
 * proxy configuration and wraps both messages in a PlusProxyLlmPrompt. It posts this as JSON with
 * the configured API key in a header. The target is the configured URL, or a built-in default when
 * that URL is blank. The reply body comes back as an unparsed string.
 */
package com.valdador.pwfl.prompting.plusproxy;

import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationNotFoundException;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.prompting.LlmService;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@AllArgsConstructor
class PlusProxyLlmService implements LlmService {

    private static final Logger log = LoggerFactory.getLogger(PlusProxyLlmService.class);

    private static final String DEFAULT_PLUS_PROXY_PROMPT_URL =
            "https://services.example/prompt-proxy/ai/prompt";

    private final PlusProxyApplicationService plusProxyApplicationService;
    /**
     * Created here rather than injected, so it runs with RestTemplate's default settings.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @Override
    public String chat(String systemMessage, String userMessage) {
        // When no default configuration exists, this fails before any request is built, and the
        // exception escapes unwrapped because it is thrown outside the try.
        final PlusProxyApplicationDto configuration = plusProxyApplicationService.findDefaultConfiguration()
                .orElseThrow(() -> new PlusProxyApplicationNotFoundException("default"));
        final PlusProxyLlmPrompt prompt = new PlusProxyLlmPrompt(systemMessage, userMessage);
        final HttpEntity<PlusProxyLlmPrompt> request = new HttpEntity<>(prompt, httpHeaders(configuration.apiKey()));
        try {
            log.debug("User message: {}", userMessage);
            String response = restTemplate.postForObject(getUrl(configuration.url()), request, String.class);
            log.debug("Response: {}", response);
            return response;
        } catch (Exception e) {
            throw new PlusProxyLlmException("Failed to process LLM prompt", e);
        }
    }

    private HttpHeaders httpHeaders(String apiKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Ocp-Apim-Subscription-Key", apiKey);
        return headers;
    }

    private String getUrl(String url) {
        // Blank covers null, empty and whitespace-only text; for example, a configured URL of "  "
        // falls back to the default address.
        return StringUtils.isNotBlank(url) ? url : DEFAULT_PLUS_PROXY_PROMPT_URL;
    }
}

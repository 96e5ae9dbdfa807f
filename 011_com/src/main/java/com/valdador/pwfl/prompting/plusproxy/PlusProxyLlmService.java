/*
 * Sends chat prompts to an HTTP prompt endpoint and wraps the raw response body in an LlmResponse.
 * The one-argument overloads get the system message from the instruction provider, and the
 * two-message overload adds an empty tool list. Every overload ends in the four-argument chat.
 * That method looks up the default proxy configuration on each call, builds a JSON request holding
 * the system and user messages with the configured API key in a header, and posts it. Failures
 * during the post are rethrown as PlusProxyLlmException.
 */
package com.valdador.pwfl.prompting.plusproxy;

import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationNotFoundException;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.prompting.api.LlmInstructionProvider;
import com.valdador.pwfl.prompting.api.LlmResponse;
import com.valdador.pwfl.prompting.api.LlmService;
import com.valdador.pwfl.prompting.api.tool.LlmTool;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

@Slf4j
class PlusProxyLlmService implements LlmService {
    /**
     * Used whenever the configured URL is null, empty or whitespace-only (see getUrl).
     */
    private static final String DEFAULT_PLUS_PROXY_PROMPT_URL = "https://proxy.vendor.example/ai/prompt";
    private final LlmInstructionProvider llmInstructionProvider;
    private final PlusProxyApplicationService plusProxyApplicationService;
    private final RestTemplate restTemplate;


    PlusProxyLlmService(LlmInstructionProvider llmInstructionProvider, PlusProxyApplicationService plusProxyApplicationService, RestTemplate restTemplate) {
        this.llmInstructionProvider = llmInstructionProvider;
        this.plusProxyApplicationService = plusProxyApplicationService;
        this.restTemplate = restTemplate;
    }

    @Override
    public LlmResponse chat(String userMessage) {
        return chat(llmInstructionProvider.getInstruction(), userMessage);
    }

    @Override
    public LlmResponse chat(String userMessage, List<LlmTool> tools) {
        return chat(llmInstructionProvider.getInstruction(), userMessage, tools);
    }

    @Override
    public LlmResponse chat(String systemMessage, String userMessage) {
        return chat(systemMessage, userMessage, List.of());
    }

    @Override
    public LlmResponse chat(String systemMessage, String userMessage, List<LlmTool> tools) {
        // The configuration is read on every call rather than held in a field, and when none
        // exists the call fails with PlusProxyApplicationNotFoundException before any request is
        // built.
        PlusProxyApplicationDto configuration = plusProxyApplicationService
                .findDefaultConfiguration()
                .orElseThrow(() -> new PlusProxyApplicationNotFoundException("default"));
        PlusProxyLlmPrompt prompt = buildPrompt(systemMessage, userMessage);
        HttpEntity<PlusProxyLlmPrompt> request = new HttpEntity<>(prompt, httpHeaders(configuration.apiKey()));
        // Only the logging and the post sit inside the try, so a missing configuration surfaces as
        // its own exception, while any exception thrown by the post becomes PlusProxyLlmException
        // with the cause kept.
        try {
            log.debug("User message: {}", userMessage);
            // The body is read as a plain String, so whatever the endpoint returns, including null
            // for an empty body, is passed to LlmResponse unparsed.
            String response = restTemplate.postForObject(getUrl(configuration.url()), request, String.class);
            log.debug("Response: {}", response);
            return new LlmResponse(response);
        } catch (Exception e) {
            throw new PlusProxyLlmException("Failed to process LLM prompt", e);
        }
    }

    private PlusProxyLlmPrompt buildPrompt(String systemMessage, String userMessage) {
        return new PlusProxyLlmPrompt(systemMessage, userMessage);
    }

    private HttpHeaders httpHeaders(String apiKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The API key travels in this subscription-key header, not in the JSON body.
        headers.set("Ocp-Apim-Subscription-Key", apiKey);
        return headers;
    }

    private String getUrl(String url) {
        return StringUtils.isNotBlank(url) ? url : DEFAULT_PLUS_PROXY_PROMPT_URL;
    }
}

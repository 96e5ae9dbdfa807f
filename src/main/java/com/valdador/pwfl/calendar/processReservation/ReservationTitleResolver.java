/*
 * Builds a plain-text title for a process resource reservation. With no template it returns the
 * process name. Otherwise it replaces each ${id} placeholder with the display value of the
 * matching process variable and strips all HTML from the result. Process context data is loaded at
 * most once, and only when the template contains a placeholder.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.processReservation.domain.ProcessResourceReservation;
import com.valdador.pwfl.workflow.process.ProcessContextData;
import com.valdador.pwfl.workflow.process.ProcessContextDataFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class ReservationTitleResolver {
  /**
   * Group 1 captures the text between "${" and the first "}", so "Visit ${client}" yields
   * "client".
   */
  private static final String VARIABLE_PLACEHOLDER_REGEX_PATTERN = "\\$\\{([^}]+)\\}";
  private final ProcessService processService;
  private final ProcessContextDataFactory processContextDataFactory;
  private final DisplayValueBuilder displayValueBuilder;

  String resolveTitle(ProcessResourceReservation reservation) {
    var process = processService.getProcess(reservation.processId().processId());

    if (reservation.nameTemplate() == null || StringUtils.isBlank(reservation.nameTemplate().nameTemplate())) {
      return process.getName();
    }

    var title = resolveTitleFromTemplate(reservation.nameTemplate().nameTemplate(), process.getProcessId());
    // Only template output is sanitized; the fallback process name above is returned as it is.
    return sanitizeTitle(title);
  }

  private String resolveTitleFromTemplate(String nameTemplate, String processId) {
    Pattern pattern = Pattern.compile(VARIABLE_PLACEHOLDER_REGEX_PATTERN);
    Matcher matcher = pattern.matcher(nameTemplate);

    StringBuilder stringBuilder = new StringBuilder();
    ProcessContextData processContextData = null;

    // appendReplacement copies the text before each match plus its replacement, and appendTail
    // adds what follows the last match, so a template without placeholders comes back unchanged.
    while (matcher.find()) {
      if (processContextData == null) {
        processContextData = processContextDataFactory.create(processId);
      }

      String variableValue = resolveVariableValue(processContextData, matcher);
      matcher.appendReplacement(stringBuilder, variableValue);
    }

    matcher.appendTail(stringBuilder);

    return stringBuilder.toString();
  }

  private String resolveVariableValue(ProcessContextData processContextData, Matcher matcher) {
    String variableId = matcher.group(1);
    Variable variable = processContextData.getVariables().get(variableId);

    if (variable != null) {
      String displayValue = displayValueBuilder.buildDisplayValue(processContextData.getDataField(variable.getId()), variable.getValue());
      // quoteReplacement escapes "$" and "\", so a value such as "$5" is inserted literally
      // instead of being read as a group reference.
      return Matcher.quoteReplacement(displayValue);

    } else {
      // Unknown variables keep their placeholder text
      return Matcher.quoteReplacement(matcher.group(0));
    }
  }

  private String sanitizeTitle(String title) {
    // An empty Safelist allows no tags, so all markup is removed.
    return Jsoup.clean(title, new Safelist());
  }
}

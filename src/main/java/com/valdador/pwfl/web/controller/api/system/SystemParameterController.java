/*
 * Exposes system parameters over JSON: listing by category, bulk update, creation and deletion.
 * Each write handler reports its outcome in a JsonMessage and leaves audit data on the request as
 * two attributes, a success flag and a text of key=value pairs, each pair ended by a fixed marker
 * added by addAuditParam. Bulk update writes a parameter only when its submitted value really
 * differs from the stored one. For combobox parameters it also replaces the option list, and it
 * moves the value to the first option when the old value is no longer among them.
 */
package com.valdador.pwfl.web.controller.api.system;

import com.google.common.collect.Lists;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;
import com.valdador.pwfl.administration.system.ComboValueDto;
import com.valdador.pwfl.administration.system.SystemParameterDto;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/system/parameters")
public class SystemParameterController {

	private static final Logger log = Logger.getLogger(SystemParameterController.class);
	@Autowired
	SystemParameterService paramService;
	@Autowired
	SystemParameterFinder paramFinder;


	@ResponseBody
	@RequestMapping(value="category",method = RequestMethod.GET)
	public List<SystemParameterDto> getParameters(String category) {
		// as the configuration page gives them: the entities refer to each other and cannot be written as JSON
		return paramFinder.findByCategory(category).stream().map(SystemParameterDto::create).collect(Collectors.toList());

	}

	@ResponseBody
	@RequestMapping(value="update/multiple",method = RequestMethod.POST)
	public JsonMessage updateParameters(@RequestBody List<SystemParameterDto> systemParameters, HttpServletRequest request) throws ParseException {
		// Any exception from any parameter ends the loop and becomes a failure message; no audit
		// attributes are set then, though parameters handled earlier were already passed to the
		// service.
		try {
			// A set, so each changed DTO is listed once; its iteration order, and so the order in
			// the audit text, is not fixed.
			Set<SystemParameterDto> updatedParameters = new HashSet<>();
			for(SystemParameterDto parameter : systemParameters) {
				boolean updated = updateParameter(parameter);
				if(updated) {
					updatedParameters.add(parameter);
				}
			}

			request.setAttribute("auditExtraParam", prepareChangedAudit(updatedParameters));
			request.setAttribute("auditSuccess", true);
			return new JsonMessage();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new JsonMessage(false, ex.getMessage());
		}
	}

	/**
	 * Returns true when at least one write reached the service; the value step and the option step
	 * are independent, so a request may change either or both.
	 */
	private boolean updateParameter(SystemParameterDto parameterDto) {
		boolean updated = false;
		SystemParameter systemParameter = paramService.getParameter(parameterDto.getParameterKey());
		// A null or empty submitted value is never written, so a value cannot be cleared this way.
		if (StringUtils.isNotEmpty(parameterDto.getValue())) {
			// Writes when nothing is stored yet or when the stored value's string form differs;
			// e.g. stored 10 and submitted "10" compare equal and are skipped.
			if (systemParameter.isNull() || !parameterDto.getValue().equals(systemParameter.getValue().toString())) {
				systemParameter.setValue(parameterDto.getValue());
				log.debug("Updating system parameter \"" + parameterDto.getParameterKey() + "\"");
				paramService.update(systemParameter);
				updated = true;
			}
		}

		List<ComboValueDto> comboValuesDto = parameterDto.getComboValues();
		// Options are replaced only for combobox parameters and only when the request brings a
		// non-empty list; otherwise the stored options stay as they are.
		if (CollectionUtils.isNotEmpty(comboValuesDto)
			&& systemParameter.getParameterType().equals(ParameterType.COMBOBOX)) {
			List<ComboValue> comboValues = createComboList(comboValuesDto, systemParameter);
			paramService.updateComboValues(systemParameter, comboValues);

			// The list holds at least one element because the DTO list was non-empty; the DTO gets
			// the new value too, so the audit text shows what was stored.
			if (!containsValue(comboValues, systemParameter.getValueString())) {
				String newComboParamValue = comboValues.get(0).getValue();
				systemParameter.setValue(newComboParamValue);
				parameterDto.setValue(newComboParamValue);
				log.debug("Updating system parameter \"" + parameterDto.getParameterKey() + "\"");
				paramService.update(systemParameter);
				updated = true;
			}
		}
		return updated;
	}

	private List<ComboValue> createComboList(List<ComboValueDto> dtoList, SystemParameter parameter) {
		final List<ComboValue> convertedList = Lists.newArrayList();
		for (ComboValueDto valueDto : dtoList) {
			// Each option keeps the id sent by the client and is tied to the parameter being
			// updated.
			ComboValue value = new ComboValue(valueDto.getId(), parameter, valueDto.getValue());
			convertedList.add(value);
		}
		return convertedList;
	}

	private String prepareChangedAudit(Collection<SystemParameterDto> parameters) {
		StringBuilder auditParamBuilder = new StringBuilder();
		parameters.forEach(parameter -> {
			auditParamBuilder.append(createParameterAuditField(parameter));
		});
		// For changes a to 1 and b to x the result is changedParameters=a > 1</br>b >
		// x</br>@AUDIT_PARAM@, in set order.
		return addAuditParam("changedParameters", auditParamBuilder.toString());
	}

	private String createParameterAuditField(SystemParameterDto parameter) {
		StringBuilder builder = new StringBuilder();
		builder.append(parameter.getParameterKey())
				.append(" > ")
				.append(parameter.getValue())
				.append("</br>");
		return builder.toString();
	}

	private boolean containsValue(List<ComboValue> newComboValues, String currentValue) {
		Optional<ComboValue> foundValue = newComboValues.stream()
				.filter(comboValue -> comboValue.getValue().equals(currentValue))
				.findFirst();
		return foundValue.isPresent();
	}

	@ResponseBody
	@RequestMapping(value = "create", method=RequestMethod.POST)
	public JsonMessage createParameter(@RequestBody SystemParameterDto parameterDto, HttpServletRequest request) throws SystemParameterAlreadyExists {
		try {
			validate(parameterDto);
		} catch (IllegalArgumentException ex) {
			log.error(ex.getMessage(), ex);
			request.setAttribute("auditSuccess", false);
			return new JsonMessage(false, ex.getMessage());
		}

		try {
			// Conversion happens only after validation, so it sees a non-empty category and key
			// and a known type.
			paramService.create(parameterDto.convert());
		} catch (SystemParameterAlreadyExists ex) {
			request.setAttribute("auditSuccess", false);
			return new JsonMessage(false, MessageHelper.getMessage("Parametr_juz_istnieje"));
		}

		request.setAttribute("auditExtraParam", prepareCreatedAudit(parameterDto));
		request.setAttribute("auditSuccess", true);
		return new JsonMessage();
	}

	private String prepareCreatedAudit(SystemParameterDto parameter) {
		StringBuilder builder = new StringBuilder();
		builder.append(addAuditParam("parameterKey", parameter.getParameterKey()));
		builder.append(addAuditParam("type", parameter.getParameterType()));
		// A null value is written as an empty string, e.g. key a of type T with no value gives
		// parameterKey=a@AUDIT_PARAM@type=T@AUDIT_PARAM@value=@AUDIT_PARAM@.
		String value = StringUtils.defaultIfEmpty(parameter.getValue(), "");
		builder.append(addAuditParam("value", value));
		return builder.toString();
	}

	/**
	 * Checks run in order and the first failing one throws IllegalArgumentException with a
	 * localized message, which createParameter turns into its failure reply.
	 */
	public void validate(SystemParameterDto parameter) {
		if (StringUtils.isEmpty(parameter.getCategoryName())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Kategoria_nie_moze_byc_pusta"));
		}
		if (StringUtils.isEmpty(parameter.getParameterKey())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Klucz_parametru_nie_moze_byc_pusty"));
		}

		// A missing type gets its own message; a non-null name matching no constant makes valueOf
		// throw IllegalArgumentException with the enum's own text, not a localized one.
		final ParameterType parameterType = parameter.getParameterType() == null ? null : ParameterType.valueOf(parameter.getParameterType());
		if (parameterType == null) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Nieznany_typ_parametru"));
		}

		// Only combobox parameters need at least one option when created.
		if (parameterType == ParameterType.COMBOBOX && parameter.getComboValues().isEmpty()) {
			throw new IllegalArgumentException(MessageHelper.getMessage("Brak_dodanych_wartosci"));
		}
	}

	@ResponseBody
	@Transactional
	@RequestMapping(value="delete",method=RequestMethod.POST)
	public JsonMessage deleteParameter(@RequestParam String parameterKey, HttpServletRequest request) throws SystemParameterNotExists {
		SystemParameter param = paramService.getParameter(parameterKey);

		// A missing key and a parameter that is not removable are both refused with auditSuccess
		// false, and nothing is deleted.
		if (param == null) {
			request.setAttribute("auditSuccess", false);
			return new JsonMessage(false, MessageHelper.getMessage("Parametr_systemowy_nie_istnieje"));
		} else if (!param.isRemovable()) {
			request.setAttribute("auditSuccess", false);
			return new JsonMessage(false, MessageHelper.getMessage("Nie_mozna_usunac_parametru"));
		}

		paramService.delete(parameterKey);
		request.setAttribute("auditExtraParam", prepareRemovedAudit(parameterKey));
		request.setAttribute("auditSuccess", true);
		return new JsonMessage();
	}

	private String prepareRemovedAudit(String parameterId) {
		return addAuditParam("parameterKey", parameterId);
	}

	/**
	 * StringBuilder appends null as the text null; prepareCreatedAudit replaces a null value
	 * before calling this.
	 */
	private String addAuditParam(String param, Object object) {
		StringBuilder builder = new StringBuilder();
		builder.append(param).append("=").append(object).append("@AUDIT_PARAM@");
		return builder.toString();
	}
}

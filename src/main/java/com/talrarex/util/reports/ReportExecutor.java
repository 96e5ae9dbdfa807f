/*
 * Runs a stored report and turns each result row into named variables with display text. The
 * caller builds a ReportExecutor for one Report and calls execute, which runs the report's paged
 * query and then its count query through SimpleQuery. Every column value gets a display string.
 * Reports of VIEW type first go through evaluateViewBasedReportResults, which may format a value
 * from the process definition's data field, a translated process name or state, or a date or
 * deadline. Values it does not handle are shown as plain text, with decimal numbers formatted.
 * Data fields are looked up per process definition through a short-lived cache held by each
 * instance.
 */
package com.talrarex.util.reports;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Notifications;
import com.talrarex.util.ReportResult;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ReportExecutor {
	
	private static final Logger log = LoggerFactory.getLogger(ReportExecutor.class); 
	
	/**
	 * Shared by all instances and not thread-safe, so evaluateViewBasedReportResults formats with
	 * it only while holding a lock on it.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private static DisplayValueBuilder displayValueBuilder = 
			SpringContext.getBean(DisplayValueBuilder.class);
	
	private static VariableTypeResolver variableTypeResolver = 
			SpringContext.getBean(VariableTypeResolver.class);
	
	private I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		
	private Report report;
	
	private DecimalFormat decimalFormatter;
	
	/**
	 * Maps a process definition id to its data fields, keyed by the lower-cased field id so they
	 * match the lower-cased column names used in execute. Entries expire ten seconds after
	 * loading, and at most 1000 are kept.
	 */
	private LoadingCache<String, Map<String, DataField>> processesFieldsCache = CacheBuilder.newBuilder()
			.maximumSize(1000)
		    .expireAfterWrite(10, TimeUnit.SECONDS)
		    .build(
		        new CacheLoader<String, Map<String, DataField>>() {
		          public Map<String, DataField> load(String processDefId) { // no checked exception
		        	Map<String, DataField> fields = Maps.newHashMap();
		          	DataFields xmlFields = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId)
		                    .getWorkflowProcess(processDefId).getDataFields();
		            for (int i = 0; i < xmlFields.size(); i++) {
	                    DataField field = (DataField) xmlFields.get(i);
	                    fields.put(field.getId().toLowerCase(), field);
	                }
		            
		            return fields;
		          }
		
		        });
	
	/**
	 * The decimal separator is the first character of the configured DECIMAL_SEPARATOR property.
	 * The "#" pattern has no grouping and allows up to 16 fraction digits, so 1234.5 with a ','
	 * separator is shown as "1234,5".
	 */
	public ReportExecutor(Report report) {
		this.report = report;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator(SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0));
		decimalFormatter = new DecimalFormat("#", otherSymbols);
		decimalFormatter.setMaximumFractionDigits(16);
	}
	
	/**
	 * Returns one page of rows, from start with at most limit rows, sorted as given, together with
	 * the total row count from the report's separate count query. Column names are lower-cased
	 * before lookup and when stored in the result.
	 */
	public ReportResults execute(int sortDirection, String sortProperty, int start, int limit) {
		log.debug("Executing report...");
		String sQuery = report.query(sortDirection, sortProperty);
		log.debug("Report query: " + sQuery);
		SimpleQuery simpleQuery = new SimpleQuery(sQuery);
		List<Map<String, Object>> reportResult = simpleQuery.list(start, limit);

		ArrayList<ReportResult> results = Lists.newArrayList();
		
		List<String> vars = report.names();
		for (Map<String, Object> resultRow : reportResult) {
			ReportResult result = new ReportResult();
			for (String name : vars) {
				name = name.toLowerCase();
				Object value = getResultValue(resultRow, name);
				// For view reports, special formatting wins. When it succeeds, that method has
				// already added the variable, so the loop skips the plain handling below.
				if(report.getType() == Report.ReportType.VIEW){
					boolean evaluated = evaluateViewBasedReportResults(name, value, resultRow, result);
					if (evaluated) {
						continue;
					}
				}
				String displayValue = value == null ? "" : value.toString();
				if(doubleValue(value)) {
					displayValue = decimalFormatter.format(value);
				}
				result.addVariable(name, report.variableViewName(name), value, displayValue);
			}
			results.add(result);
		}
		int records = getSizeReportCreate( report.countQuery() );
		return new ReportResults(results, records);
	}
	
	/**
	 * Reads only the first row of the count query. The count column may come back in lower or
	 * upper case, and if neither is present the result is 0.
	 */
	private int getSizeReportCreate(String sCountQuery) {
		SimpleQuery simpleQuery = new SimpleQuery(sCountQuery); 
		List<Map<String, Object>> reportResult = simpleQuery.list(0, 1);
		Map<String, Object> row = reportResult.get(0);
		return getCountValue(row);
	}

	private Integer getCountValue(Map<String, Object> result) {
		Object size = 0;	
		if(result.containsKey("count"))
			size = result.get("count");
		else if(result.containsKey("COUNT"))
			size = result.get("COUNT");
		return Integer.valueOf(size.toString());
	}

	/**
	 * Looks up the key as given first and falls back to its upper-case form, so a column is found
	 * whatever case the database reports it in.
	 */
	private static <T> T getResultValue(Map<String, Object> result, String key) {
		Object value = result.get(key);
		if (value == null) {
			return (T) result.get(key.toUpperCase());
		}
		return (T) value;
	}

	/**
	 * Checks run in this order: a data field of the row's process definition, then special string
	 * columns, then numeric dates and deadlines. It returns true only when it has built a display
	 * value, and in that case it adds the variable itself, along with the field's type when one
	 * was found.
	 */
	@SuppressWarnings("unchecked")
	private boolean evaluateViewBasedReportResults(String name, Object value,
			Map<String, Object> resultRow, ReportResult result) {
		boolean valueEvaluated = false;
		String displayValue = value == null ? "" : value.toString();
		String processDefId = getResultValue(resultRow, "procdefid");
		Type<?> type = null;
		try {
			// Aggregate columns are matched to their base field, and a row with no procdefid
			// column gets no field lookup.
			DataField field = processDefId == null ? null : processesFieldsCache.get(processDefId).get(cleanVariableName(name));
			if(field != null) {
				displayValue = displayValueBuilder.buildDisplayValue(field, value);
				type = variableTypeResolver.guessType(field);
				valueEvaluated = true;
			} else if (value instanceof String && StringUtils.isNotBlank(displayValue)) {
				if( StringUtils.equals(name,"processtype") ) {
					String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(displayValue);
	                displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());	                                                          
	                valueEvaluated = true;
				} else if( StringUtils.equals(name, "procname")) {
					// Only the "process_name_mask" placeholder inside the stored name is replaced,
					// using the translated name mask of the row's process definition.
					if(displayValue.contains("process_name_mask") && StringUtils.isNotBlank(processDefId)) {
	                	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
	                	String mainPart = xpdl.getString(
	                			XpdlKey.forPackage(packageId).forProcess(processDefId).forProcessNameMask().getKey());
	                	displayValue = displayValue.replace("process_name_mask", mainPart);
	                	
	                	valueEvaluated = true;
	                }
	            } else if (name.equals("procstateselect")) {
	            	displayValue = LanguageUtils.changeStateName(displayValue, true);
					valueEvaluated = true;
	            } else if (name.equals("taskstateselect")) {
	            	displayValue = LanguageUtils.changeStateName(displayValue, false);
					valueEvaluated = true;
	            }				
		  } else if (value instanceof BigInteger || value instanceof Long) {
			    Long valueLong = value instanceof Long ? (Long) value : ((BigInteger) value).longValue();
				if (valueLong != 0) {
					if (name.contains("taskdeadline") || name.contains("processdeadline")) {
						if (!name.contains("_count_")) {
							float fTime = valueLong.floatValue();
							// Values outside plus or minus 4e12 get a fixed placeholder text
							// instead of a day count.
							if (fTime < -4000000000000.0f || fTime > 4000000000000.0f) {
								displayValue = "brak";
							} else {
								Notifications notification = new Notifications();
								Date currTime = new Date();									
								// The deadline value is taken as milliseconds. Free days counted
								// between now minus that value and now are subtracted, and the
								// rest is shown in days rounded to two places. For example,
								// 129600000 ms with no free days gives 1.5.
								float fDeadline = currTime.getTime() - fTime;
								long lFreeDay = notification.getFreeDayCnt((long) fDeadline, currTime.getTime());
								fTime = fTime - (24*3600*1000*lFreeDay);
								fTime = (fTime / 1000.0f / 3600.0f / 24.0f);
								fTime = ((float) Math.round(fTime *100.0f)/100.0f);
								displayValue = fTime + "";
							}
							valueEvaluated = true;
						}
					} else if (name.contains("procstart")
							|| name.contains("procfinish")
							|| name.contains("taskstart")
							|| name.contains("taskfinish")) {
						// Columns whose names contain "_count_" hold counts, not timestamps, so
						// they are printed as numbers and not as dates.
						if (!name.contains("_count_")) {
							synchronized (sdf) {
								displayValue = sdf.format(new Date(
										valueLong));
							}
						} else {
							displayValue = valueLong.toString();
						}
						valueEvaluated = true;
					}
				}
			}
		} catch (ExecutionException e) {
			log.error("Could not find process based on definition {}", processDefId, e);
		}
		
		if(!valueEvaluated) {
			return false;
		} else {
			result.addVariable(name, report.variableViewName(name), value, displayValue, type);
			return true;
		}
	}

	/**
	 * Removes the aggregate prefixes, so "aggrfn_sum_amount" becomes "amount". Each replace acts
	 * on every occurrence in the name, not only at its start.
	 */
	private String cleanVariableName(String name) {
		if(StringUtils.isNotBlank(name) && name.startsWith("aggrfn_")) {
			name = name.replace("aggrfn_", "").replace("sum_","").replace("avg_","").replace("min_","").replace("max_","");
		}
		return name;
	}
	
	private boolean doubleValue(Object value) {
		return value instanceof Double || value instanceof BigDecimal || value instanceof Float;
	}

}

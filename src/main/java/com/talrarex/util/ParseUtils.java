/*
 * Converts a form string into a value of the same type as a sample object. The caller passes an
 * existing Double, Float, Long, Integer, Boolean or Date and gets back a parsed value of that
 * type. All overloads funnel into the VariableWrapper version, which picks a branch by the
 * sample's runtime type. A wrapped DataField or FormalParameter matters only when it declares a
 * DATETIME type, which forces date parsing. Parse failures never throw: numbers fall back to zero
 * and dates to null.
 */
package com.talrarex.util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;

/**
 * Metody ułatwiające parsowanie wartości z uwzględnieniem DataField.
 *
 */
public class ParseUtils {

  private static Logger log = Logger.getLogger(ParseUtils.class);
  /**
   * Matched exactly and case-sensitively, so "TRUE" or "Tak" become false just like any other
   * text.
   */
  private static final List<String> TRUE_CONSTANTS = Arrays.asList("TAK", "on", "true");
  
  public ParseUtils() {}
    
  public static Object SetObjectValue(Object result, String value) {
    return SetObjectValue(result, value, (DataField)null);
  }
    
  public static Object SetObjectValue(Object result, String value, DataField dataField) {
    return SetObjectValue(result, value, new VariableWrapper(dataField));
  }
	
  public static Object SetObjectValue(Object result, String value, VariableWrapper varWrapper) {
	
    log.debug("SetObjectValue...");
    if(result instanceof Double){
      try{
      	// A null or empty value becomes 0 here explicitly; the Float, Long and Integer branches
      	// reach 0 only through the caught exception.
      	if(StringUtils.isEmpty(value)){
            value = "0";
      	}
        value = value.replace(" ", "");
        log.debug("double");
        // Backslashes and spaces are stripped and a comma is taken as the decimal point, so "1
        // 234,5" parses to 1234.5. The Float branch does none of this, so "1,5" there falls back
        // to 0.
        String sVariableValue = value.replaceAll("[\\\\]","");
        sVariableValue = sVariableValue.replaceAll("[,]",".");
        sVariableValue = sVariableValue.replaceAll("[ ]","");
        log.debug("float:"+sVariableValue);
        Double d = new Double(sVariableValue);
        log.debug("float:"+d);
        if(d == null) {
          d = Double.valueOf("0");
	}
    	result = d;
      } 
      catch(Exception e){
        Double d = new Double("0");
        log.debug("float exception:"+d,e);
        if(d == null){
          d = Double.valueOf("0");
	}
	result = d;
      }
    }
    else if(result instanceof Float){
      try{
      	value = value.replace(" ", "");
        log.debug("float");
        result = Float.valueOf(value);
      } 
      catch(Exception e){
        log.debug("float exception:"+value);
    	result = Float.valueOf("0");
      }
    }
    else if(result instanceof Long){
      try{
      	value = value.replace(" ", "");
        log.debug("Long");
        result = new Long(value);
      } 
      catch(Exception e){
        log.debug("Long exception:"+value);
        result = new Long("0");
      }
    }
    else if(result instanceof Integer){
      try{
      	value = value.replace(" ", "");
        log.debug("Integer");
        result = new Integer(value);
      } 
      catch(Exception e){
        log.debug("Integer exception:"+value);
        result = new Integer("0");
      }
    }
    else if(result instanceof Boolean){
      log.debug("bool");
      if(value == null)
        value = "NIE";
      if(TRUE_CONSTANTS.contains(value))
      {
        result = Boolean.valueOf("true");
      }
      else
      {
        result = Boolean.valueOf("false");
      }
    }
    else if(result instanceof Date || isDateTimeField(varWrapper)){
        try{
            log.debug("Date");
            // A leading "d.m." is rewritten as "m/d/", so day-first dotted input such as
            // dd.MM.yyyy reaches Date.parse as month/day/year. The remaining backslashes, dashes
            // and dots then also become slashes.
            value = value.replaceAll("^(\\s*)(\\d{1,2})[.](\\d{1,2})[.]", "$1$3/$2/");
            value = value.replaceAll("[\\\\]","/");
            value = value.replaceAll("[-]","/");
            value = value.replaceAll("[.]","/");
            Date dt = new Date(Date.parse(value));
            result =  dt;
        } 
        catch(Exception ex){
            // Unparseable or null input yields null, not a default date.
            result =  null;
        }
    }
    else{
        // Any other sample type, including a null sample, returns the raw string unchanged, null
        // included.
        log.debug("string");
        result = value;
    }
    log.debug("End of SetObjectValue...");
    return result;
  } 
    
  public static boolean isDateTimeField(DataField dataField) {
    return isDateTimeField(new VariableWrapper(dataField));
  }
  /**
   * Returns true only when the wrapper holds a field or parameter whose basic type name equals
   * DATETIME, ignoring case.
   */
  public static boolean isDateTimeField(VariableWrapper varWrapper){
    
    if(varWrapper.isEmpty()) return false;
    
    DataType dtType = varWrapper.getDataType();
    if(dtType!=null){
      String sType = dtType.getDataTypes().
              getBasicType().getType().toString();
      if(sType.compareToIgnoreCase("DATETIME")==0)
        return true;
    }
    return false;
  }

}

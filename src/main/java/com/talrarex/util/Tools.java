package com.talrarex.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.activation.MimetypesFileTypeMap;

/**
 * Small helpers shared by the actions, servlets and workflow tools.
 */
public class Tools
{
	public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

	public static boolean isNullOrEmpty(String sValue)
	{
		return sValue == null || sValue.isEmpty();
	}

	/**
	 * The user's first and last name; the login itself when there is no such user.
	 */
	public static String GetRealUserName(String sUserName)
	{
		User user = FinderFactory.getUserFinder().findByUserName(sUserName);
		return user == null ? sUserName : user.getFullName();
	}

	public static String encodeStringBase64(String sValue)
	{
		return Base64.getEncoder().encodeToString(sValue.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads again as UTF-8 a request parameter that was decoded as ISO-8859-1.
	 */
	public static String decodeJavaUTF8String(String sValue)
	{
		return sValue == null ? null : new String(sValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * Whether the type's static valueOf(String) accepts the value, e.g. "12" for Long.class.
	 */
	public static boolean isParseableToType(String sValue, Class<?> type)
	{
		try
		{
			Method valueOf = type.getMethod("valueOf", String.class);
			valueOf.invoke(null, sValue);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * A date written yyyy-MM-dd, in the form that Date.parse reads: yyyy/MM/dd.
	 */
	public static String FormatDateString(String sDate)
	{
		return sDate.replace('-', '/');
	}
}

package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.Comparator;

/**
 * Orders the variables of a search by their position (a number as text); those without a position
 * come last.
 */
public class AdvanceVariableListComp implements Comparator<AdvanceVariableForm>
{
	@Override
	public int compare(AdvanceVariableForm first, AdvanceVariableForm second)
	{
		return Comparator.nullsLast(Comparator.<Long>naturalOrder()).compare(position(first), position(second));
	}

	private static Long position(AdvanceVariableForm variable)
	{
		String position = variable.getPosition();
		return Tools.isParseableToType(position == null ? null : position.trim(), Long.class) ? Long.valueOf(position.trim()) : null;
	}
}

/*
 * Holds one advanced-search variable configured for a view: its values, sort type, position and
 * flag strings, plus helpers that detect variables named with the "extra-" prefix. Four overloaded
 * constructors each fill a longer prefix of the fields and convert the search mode text through
 * SearchMode.getEnum. Fields they don't take, including id, stay null. The static withoutExtras
 * filters form variables by the same prefix rule that isExtra uses.
 */
package com.talrarex.database;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talrarex.struts.form.AdvanceVariableForm;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * toBuilder copies an instance into a builder so some fields can be changed, and the
 * ConstructorProperties names map bean properties onto the all-args constructor in field order.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
        {"id", "viewid", "name", "value", "value2", "sortType", "position", "active", "uppercase",
                "searchMode", "showFilter", "disableFilter"})))
@Builder(toBuilder = true)
public class AdvanceSearchVariableTable
{
    private Long id;
    private String viewid;
    private String name;
    private String value;
    private String value2;
    private String sortType;
    private String position;
    private String active;
    private String uppercase;
    private SearchMode searchMode;
    private String showFilter;
    private String disableFilter;

    // Sets neither searchMode nor the filter flags, so they stay null.
    public AdvanceSearchVariableTable(String viewid, String name, String value, String value2,
            String sortType, String position, String active, String uppercase)
    {
        this.viewid = viewid;
        this.name = name;
        this.value = value;
        this.value2 = value2;
        this.sortType = sortType;
        this.position = position;
        this.active = active;
        this.uppercase = uppercase;
    }

    public AdvanceSearchVariableTable(String viewid, String name, String value, String value2,
            String sortType, String position, String active, String uppercase, String searchMode)
    {
        this.viewid = viewid;
        this.name = name;
        this.value = value;
        this.value2 = value2;
        this.sortType = sortType;
        this.position = position;
        this.active = active;
        this.uppercase = uppercase;
        this.searchMode = SearchMode.getEnum(searchMode);
    }

    public AdvanceSearchVariableTable(String viewid, String name, String value, String value2,
            String sortType, String position, String active, String uppercase, String searchMode,
            String showFilter)
    {
        this.viewid = viewid;
        this.name = name;
        this.value = value;
        this.value2 = value2;
        this.sortType = sortType;
        this.position = position;
        this.active = active;
        this.uppercase = uppercase;
        this.searchMode = SearchMode.getEnum(searchMode);
        this.showFilter = showFilter;
    }

    public AdvanceSearchVariableTable(String viewid, String name, String value, String value2,
            String sortType, String position, String active, String uppercase, String searchMode,
            String showFilter, String disableFilter)
    {
        this.viewid = viewid;
        this.name = name;
        this.value = value;
        this.value2 = value2;
        this.sortType = sortType;
        this.position = position;
        this.active = active;
        this.uppercase = uppercase;
        this.searchMode = SearchMode.getEnum(searchMode);
        this.showFilter = showFilter;
        this.disableFilter = disableFilter;
    }



    // Removes every occurrence of "extra-", not only the prefix: "extra-a-extra-b" gives "a-b". A
    // null name throws NullPointerException, unlike isExtra.
    public String getExtraName()
    {
        return name.replace("extra-", "");
    }

    public boolean isExtra()
    {
        return isExtra(this.name);
    }

    // Returns a new array in the original order without null elements and extras; an empty input
    // gives an empty array, and a null array throws NullPointerException.
    public static AdvanceVariableForm[] withoutExtras(AdvanceVariableForm[] variables)
    {
        List<AdvanceVariableForm> withoutExts = Lists.newArrayList();
        for (AdvanceVariableForm variable : variables)
        {
            if (variable != null && !isExtra(variable.getName()))
            {
                withoutExts.add(variable);
            }
        }
        return Iterables.toArray(withoutExts, AdvanceVariableForm.class);
    }

    // A null name counts as not extra, and the prefix check is case-sensitive.
    private static boolean isExtra(String variableName)
    {
        return variableName != null && variableName.startsWith("extra-");
    }

    @Override
    public String toString()
    {
        // Omits id, viewid, searchMode, showFilter and disableFilter.
        return String.format("%s, %s, %s, %s, %s, %s, %s", this.name, this.active, this.value,
                this.value2, this.sortType, this.position, this.uppercase);
    }

}

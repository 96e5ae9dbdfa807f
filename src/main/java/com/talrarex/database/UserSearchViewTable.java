/*
 * Maps a saved search view onto the pm_usersearchviews table through JPA, with its name,
 * description, access level, owner, stored values, display flags, icon and a cascaded list of
 * translations. Entities come from the no-arg constructor JPA uses, from two short constructors,
 * or from the nested builder, which feeds the all-args constructor. The toEntity method uses that
 * builder to copy a ViewDto's core fields. Equality and hashing rest on the id alone, so behaviour
 * in sets and maps changes once an id is assigned.
 */
package com.talrarex.database;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.beans.ConstructorProperties;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "pm_usersearchviews")
public class UserSearchViewTable{
    /**
     * With allocationSize 1, each new row takes exactly the next value of the database sequence,
     * with no block of ids reserved in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pm_usersearchviews_id_seq")
    @SequenceGenerator(name = "pm_usersearchviews_id_seq", sequenceName = "pm_usersearchviews_id_seq", allocationSize = 1)
    private Long id;
	
	/**
	 * JOIN_TRANSLATIONS has the same text as the translations field name, and the two column names
	 * are the lowercase forms of the viewName and viewDescr fields, for code that refers to them
	 * as strings.
	 */
	public static final String JOIN_TRANSLATIONS = "translations";
	public static final String NAME_COLUMN_NAME = "viewname";
	public static final String DESC_COLUMN_NAME = "viewdescr";
	
    private String viewName;
	
    private String viewDescr;
    
    /**
     * Stored as the enum constant's name, so renaming a ViewAccessLevel constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ViewAccessLevel accessLevel; 
    
    private String source;
    
    private String userName;
    
    /**
     * VALUES is an SQL reserved word, so the column name is quoted to be sent as an identifier.
     */
    @Column(name = "\"values\"")
    private String values;
    
    private String showFormOnResult;
    
    private String acceptManyTasks;
    
    private String acceptFromAllPages;
    
    private String showSearchResultOnResult;
    
    /**
     * These defaults apply only to the no-arg and short constructors; the all-args constructor,
     * and so the builder, overwrite them with whatever is passed, which is null if never set.
     */
    @Enumerated(EnumType.STRING)
    private DivanteIcon iconName = com.valdador.pwfl.web.ui.DivanteIcon.WINDOWS;
    
    @Enumerated(EnumType.STRING)
    private DivanteColor iconColor = com.valdador.pwfl.web.ui.DivanteColor.BLUE;
	
	/**
	 * The translation side owns the link through the field named by JOIN_TRANSLATED_ENTITY; with
	 * CascadeType.ALL, persisting, merging or removing a view does the same to its translations.
	 */
	@OneToMany(mappedBy = UserSearchViewTranslation.JOIN_TRANSLATED_ENTITY, cascade = CascadeType.ALL)
	private List<UserSearchViewTranslation> translations;
    
    private String searchFormModel;
    
    private boolean showOnlyLatestActivityDetails;
	
    /**
     * Mirrors every entity field. Unset fields reach the entity as null, or false for the boolean,
     * including the icon name and colour.
     */
    public static class UserSearchViewTableBuilder {
        private Long id;
        private String viewName;
        private String viewDescr;
        private ViewAccessLevel accessLevel; 
        private String source;
        private String userName;
        private String values;
        private String showFormOnResult;
        private String acceptManyTasks;
        private String acceptFromAllPages;
        private String showSearchResultOnResult;
        private DivanteIcon iconName;
        private DivanteColor iconColor;
    	private List<UserSearchViewTranslation> translations;
        private String searchFormModel;
        private boolean showOnlyLatestActivityDetails;

        /**
         * Package-private, so outside code gets a builder through UserSearchViewTable.builder().
         */
        UserSearchViewTableBuilder() {
        }

        public UserSearchViewTableBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public UserSearchViewTableBuilder viewName(final String viewName) {
            this.viewName = viewName;
            return this;
        }

        public UserSearchViewTableBuilder viewDescr(final String viewDescr) {
            this.viewDescr = viewDescr;
            return this;
        }

        public UserSearchViewTableBuilder accessLevel(final ViewAccessLevel accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public UserSearchViewTableBuilder source(final String source) {
            this.source = source;
            return this;
        }

        public UserSearchViewTableBuilder userName(final String userName) {
            this.userName = userName;
            return this;
        }

        public UserSearchViewTableBuilder values(final String values) {
            this.values = values;
            return this;
        }

        public UserSearchViewTableBuilder showFormOnResult(final String showFormOnResult) {
            this.showFormOnResult = showFormOnResult;
            return this;
        }

        public UserSearchViewTableBuilder acceptManyTasks(final String acceptManyTasks) {
            this.acceptManyTasks = acceptManyTasks;
            return this;
        }

        public UserSearchViewTableBuilder acceptFromAllPages(final String acceptFromAllPages) {
            this.acceptFromAllPages = acceptFromAllPages;
            return this;
        }

        public UserSearchViewTableBuilder showSearchResultOnResult(final String showSearchResultOnResult) {
            this.showSearchResultOnResult = showSearchResultOnResult;
            return this;
        }

        public UserSearchViewTableBuilder iconName(final DivanteIcon iconName) {
            this.iconName = iconName;
            return this;
        }

        public UserSearchViewTableBuilder iconColor(final DivanteColor iconColor) {
            this.iconColor = iconColor;
            return this;
        }

        public UserSearchViewTableBuilder translations(final List<UserSearchViewTranslation> translations) {
            this.translations = translations;
            return this;
        }

        public UserSearchViewTableBuilder searchFormModel(final String searchFormModel) {
            this.searchFormModel = searchFormModel;
            return this;
        }

        public UserSearchViewTableBuilder showOnlyLatestActivityDetails(final boolean showOnlyLatestActivityDetails) {
            this.showOnlyLatestActivityDetails = showOnlyLatestActivityDetails;
            return this;
        }

        /**
         * Each call creates a new entity from the builder's current values, so one builder can
         * produce several entities.
         */
        public UserSearchViewTable build() {
            return new UserSearchViewTable(id, viewName, viewDescr, accessLevel, source, userName, values, showFormOnResult, acceptManyTasks, acceptFromAllPages, showSearchResultOnResult, iconName, iconColor, translations, searchFormModel, showOnlyLatestActivityDetails);
        }

        @Override
        public String toString() {
            // The translations list is printed through its own toString, so its elements' toString
            // methods run as well.
            return "UserSearchViewTable.UserSearchViewTableBuilder(id=" + this.id + ", viewName=" + this.viewName + ", viewDescr=" + this.viewDescr + ", accessLevel=" + this.accessLevel + ", source=" + this.source + ", userName=" + this.userName + ", values=" + this.values + ", showFormOnResult=" + this.showFormOnResult + ", acceptManyTasks=" + this.acceptManyTasks + ", acceptFromAllPages=" + this.acceptFromAllPages + ", showSearchResultOnResult=" + this.showSearchResultOnResult + ", iconName=" + this.iconName + ", iconColor=" + this.iconColor + ", translations=" + this.translations + ", searchFormModel=" + this.searchFormModel + ", showOnlyLatestActivityDetails=" + this.showOnlyLatestActivityDetails + ")";
        }
    }

	/**
	 * JPA instantiates entities through this constructor; fields keep their initializers, so the
	 * icon is WINDOWS and BLUE.
	 */
	public UserSearchViewTable(){
		
	}
	
	/**
	 * Because equals compares ids only, an instance made here equals any loaded view with the same
	 * id.
	 */
	public UserSearchViewTable(Long id){
		this.id = id;
		
	}

    
    /**
     * Leaves id null, so until one is assigned the instance equals only itself.
     */
    public UserSearchViewTable(String viewName,String viewDescr,ViewAccessLevel accessLevel,String source,String userName, String values)
    {
    	this.viewName = viewName;
    	this.viewDescr = viewDescr;
    	this.accessLevel = accessLevel;
    	this.source = source;
    	this.userName = userName;
    	this.values = values;
    }
    
	/**
	 * Maps PRIVATE to "Prywatny" and PUBLIC to "Publiczny"; any other constant throws
	 * IllegalStateException with a localized message. A null accessLevel makes the switch throw
	 * NullPointerException.
	 */
	public String getAccessLevelName()
	{
		String accessLevelName = null;
		switch (accessLevel) {
        	case PRIVATE: accessLevelName = "Prywatny";
            	break;
        	case PUBLIC: accessLevelName = "Publiczny";
            	break;
        	default: throw new IllegalStateException(MessageHelper.getMessage("Nieznany_poziom_dostepu_widoku"));	
        }
		return accessLevelName;
	}
	
    public void setAccessLevel(ViewAccessLevel accessLevel)
    {
        this.accessLevel = accessLevel;
    }
    
    /**
     * Upper-cases before the enum lookup, so "public" and "Public" both give PUBLIC. A name with
     * no matching constant throws IllegalArgumentException, and null throws NullPointerException.
     */
    public void setAccessLevel(String accessLevel)
    {
        this.accessLevel = ViewAccessLevel.valueOf(accessLevel.toUpperCase());
    }
    
    /**
     * Only the exact text "searchProcess" is replaced by the localized label; any other source is
     * returned unchanged, and a null source throws NullPointerException.
     */
    public String getSourceName()
    {
    	if(source.compareTo("searchProcess") == 0)
    		return MessageHelper.getMessage("Wyszukiwanie_procesow");
    	return source;
    }
    
    /**
     * Only the ids decide equality, compared by their text form; a view without an id equals only
     * itself. Name, owner, values and all other fields are ignored.
     */
    @Override
    public boolean equals(Object obj){
        
        if(!(obj instanceof UserSearchViewTable))
        {
              return false;
        }
        UserSearchViewTable userView = (UserSearchViewTable) obj;
        if(this.getId() == null || userView.getId() == null)
        {
              return this == userView;
        }
        // Both ids are Long, so comparing their text forms, such as "42" with "42", gives the same
        // answer as comparing the numbers.
        return StringUtils.equals(String.valueOf(this.getId()), String.valueOf(userView.getId()));
    }
   
    /**
     * Matches equals: the id's hash when set, the identity hash otherwise. The hash changes when
     * an id is assigned, so a view added to a HashSet before saving may not be found there
     * afterwards.
     */
    @Override
    public int hashCode(){
        if(this.getId() == null){
            return super.hashCode();
        }
        return this.getId().hashCode();
    }
    
    /**
     * Copies only id, name, description, access level, source and owner; the other fields come out
     * null or false, including the icon name and colour. The access level text is upper-cased, so
     * "private" becomes PRIVATE, and a null access level throws NullPointerException.
     */
    public static UserSearchViewTable toEntity(ViewDto dto) {
		return UserSearchViewTable.builder()
				.id(dto.getId())
				.viewName(dto.getName())
				.viewDescr(dto.getDescription())
				.accessLevel(ViewAccessLevel.valueOf(dto.getAccessLevel().toUpperCase()))
				.source(dto.getSource())
				.userName(dto.getOwnerUsername())
				.build();

	}

    public static UserSearchViewTableBuilder builder() {
        return new UserSearchViewTableBuilder();
    }

    /**
     * Lists the parameter names in declaration order so bean tooling can match properties to
     * arguments; this list must change whenever the parameter order does.
     */
    @ConstructorProperties({"id", "viewName", "viewDescr", "accessLevel", "source", "userName", "values", "showFormOnResult", "acceptManyTasks", "acceptFromAllPages", "showSearchResultOnResult", "iconName", "iconColor", "translations", "searchFormModel", "showOnlyLatestActivityDetails"})
    public UserSearchViewTable(final Long id, final String viewName, final String viewDescr, final ViewAccessLevel accessLevel, final String source, final String userName, final String values, final String showFormOnResult, final String acceptManyTasks, final String acceptFromAllPages, final String showSearchResultOnResult, final DivanteIcon iconName, final DivanteColor iconColor, final List<UserSearchViewTranslation> translations, final String searchFormModel, final boolean showOnlyLatestActivityDetails) {
        this.id = id;
        this.viewName = viewName;
        this.viewDescr = viewDescr;
        this.accessLevel = accessLevel;
        this.source = source;
        this.userName = userName;
        this.values = values;
        this.showFormOnResult = showFormOnResult;
        this.acceptManyTasks = acceptManyTasks;
        this.acceptFromAllPages = acceptFromAllPages;
        this.showSearchResultOnResult = showSearchResultOnResult;
        this.iconName = iconName;
        this.iconColor = iconColor;
        this.translations = translations;
        this.searchFormModel = searchFormModel;
        this.showOnlyLatestActivityDetails = showOnlyLatestActivityDetails;
    }

    public Long getId() {
        return this.id;
    }

    public String getViewName() {
        return this.viewName;
    }

    public String getViewDescr() {
        return this.viewDescr;
    }

    public ViewAccessLevel getAccessLevel() {
        return this.accessLevel;
    }

    public String getSource() {
        return this.source;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getValues() {
        return this.values;
    }

    public String getShowFormOnResult() {
        return this.showFormOnResult;
    }

    public String getAcceptManyTasks() {
        return this.acceptManyTasks;
    }

    public String getAcceptFromAllPages() {
        return this.acceptFromAllPages;
    }

    public String getShowSearchResultOnResult() {
        return this.showSearchResultOnResult;
    }

    public DivanteIcon getIconName() {
        return this.iconName;
    }

    public DivanteColor getIconColor() {
        return this.iconColor;
    }

    /**
     * Returns the field itself, so changes to the returned list change this entity's translations.
     */
    public List<UserSearchViewTranslation> getTranslations() {
        return this.translations;
    }

    public String getSearchFormModel() {
        return this.searchFormModel;
    }

    public boolean isShowOnlyLatestActivityDetails() {
        return this.showOnlyLatestActivityDetails;
    }

    /**
     * Changing the id changes the results of equals and hashCode for this instance.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    public void setViewName(final String viewName) {
        this.viewName = viewName;
    }

    public void setViewDescr(final String viewDescr) {
        this.viewDescr = viewDescr;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setValues(final String values) {
        this.values = values;
    }

    public void setShowFormOnResult(final String showFormOnResult) {
        this.showFormOnResult = showFormOnResult;
    }

    public void setAcceptManyTasks(final String acceptManyTasks) {
        this.acceptManyTasks = acceptManyTasks;
    }

    public void setAcceptFromAllPages(final String acceptFromAllPages) {
        this.acceptFromAllPages = acceptFromAllPages;
    }

    public void setShowSearchResultOnResult(final String showSearchResultOnResult) {
        this.showSearchResultOnResult = showSearchResultOnResult;
    }

    public void setIconName(final DivanteIcon iconName) {
        this.iconName = iconName;
    }

    public void setIconColor(final DivanteColor iconColor) {
        this.iconColor = iconColor;
    }

    /**
     * Because the translation side owns the mapping, replacing this list does not set each
     * translation's back-reference; that reference decides which view a translation row points to.
     */
    public void setTranslations(final List<UserSearchViewTranslation> translations) {
        this.translations = translations;
    }

    public void setSearchFormModel(final String searchFormModel) {
        this.searchFormModel = searchFormModel;
    }

    public void setShowOnlyLatestActivityDetails(final boolean showOnlyLatestActivityDetails) {
        this.showOnlyLatestActivityDetails = showOnlyLatestActivityDetails;
    }
}

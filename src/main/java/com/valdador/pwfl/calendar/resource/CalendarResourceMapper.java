/*
 * Converts calendar resources, resource groups and shares between entities and model objects. The
 * entity direction trims names and descriptions, and the caller supplies the related entities, so
 * the mapper loads nothing. The model direction turns relations into ids or names, with null where
 * a relation is absent. It also looks up translated name and description by entity id through the
 * two translation services.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslationService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareEntity;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Optional;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class CalendarResourceMapper {

	/**
	 * Used only when mapping entities to models, to fill the translated fields.
	 */
	private final CalendarResourceTranslationService calendarResourceTranslationService;
	private final CalendarResourceGroupTranslationService calendarResourceGroupTranslationService;

	public CalendarResourceGroupEntity toCalendarResourceGroupEntity(CalendarResourceGroup calendarResourceGroup,
			@Nullable CalendarResourceGroupEntity parentResourceGroup) {
		// StringUtils.trim returns null for null input and turns "  Lab  " into "Lab".
		// Translations and child collections stay unset on the built entity.
		return CalendarResourceGroupEntity.builder()
				.id(calendarResourceGroup.getId())
				.name(StringUtils.trim(calendarResourceGroup.getName()))
				.description(StringUtils.trim(calendarResourceGroup.getDescription()))
				.parentResourceGroup(parentResourceGroup)
				.build();
	}

	/**
	 * Makes two translation lookups for each group, NAME and DESCRIPTION, so mapping a list of n
	 * groups makes 2n lookups.
	 */
	public CalendarResourceGroup toCalendarResourceGroup(CalendarResourceGroupEntity calendarResourceGroupEntity) {
		return CalendarResourceGroup.builder()
				.id(calendarResourceGroupEntity.getId())
				.name(calendarResourceGroupEntity.getName())
				.description(calendarResourceGroupEntity.getDescription())
				.parentResourceGroupId(calendarResourceGroupEntity.getParentResourceGroup() == null ? null : calendarResourceGroupEntity.getParentResourceGroup().getId())
				.translatedName(calendarResourceGroupTranslationService.getCalendarResourceGroupTranslation(calendarResourceGroupEntity.getId(), TranslatedFieldType.NAME))
				.translatedDescription(calendarResourceGroupTranslationService.getCalendarResourceGroupTranslation(calendarResourceGroupEntity.getId(), TranslatedFieldType.DESCRIPTION))
				.build();
	}

	/**
	 * The id is copied as given: null for a new resource, or the existing key for an update.
	 * Translations and userCalendarEvents stay null on the result.
	 */
	public CalendarResourceEntity toCalendarResourceEntity(CalendarResource calendarResource, @Nullable CalendarResourceGroupEntity calendarResourceGroup) {
		return CalendarResourceEntity.builder()
				.id(calendarResource.getId())
				.name(StringUtils.trim(calendarResource.getName()))
				.description(StringUtils.trim(calendarResource.getDescription()))
				.resourceGroup(calendarResourceGroup)
				.allowOverlappingEvents(calendarResource.getAllowOverlappingEvents())
				.inactive(calendarResource.isInactive())
				.build();
	}

	public CalendarResource toCalendarResource(CalendarResourceEntity calendarResourceEntity) {
		// A resource without a group maps to a null resourceGroupId instead of failing.
		Long resourceGroupId = calendarResourceEntity.getResourceGroup() != null ? calendarResourceEntity.getResourceGroup().getId() : null;

		return CalendarResource.builder()
				.id(calendarResourceEntity.getId())
				.name(calendarResourceEntity.getName())
				.description(calendarResourceEntity.getDescription())
				.resourceGroupId(resourceGroupId)
				.translatedName(calendarResourceTranslationService.getCalendarResourceTranslation(calendarResourceEntity.getId(), TranslatedFieldType.NAME))
				.translatedDescription(calendarResourceTranslationService.getCalendarResourceTranslation(calendarResourceEntity.getId(), TranslatedFieldType.DESCRIPTION))
				.allowOverlappingEvents(calendarResourceEntity.getAllowOverlappingEvents())
				.inactive(calendarResourceEntity.isInactive())
				.build();
	}

	/**
	 * Every argument may be null, and the mapper does not check which combination of user, group,
	 * resource and resource group is set.
	 */
	public CalendarResourceShareEntity toCalendarResourceShareEntity(
			@Nullable User user,
			@Nullable UserGroup userGroup,
			@Nullable CalendarResourceEntity calendarResource,
			@Nullable CalendarResourceGroupEntity calendarResourceGroup
	) {
		return CalendarResourceShareEntity.builder()
				.user(user)
				.group(userGroup)
				.resource(calendarResource)
				.resourceGroup(calendarResourceGroup)
				.build();
	}

	/**
	 * Each relation becomes a key: the user becomes its user name, the user group its name, and
	 * the resource and resource group their ids. Any absent relation becomes null.
	 */
	public CalendarResourceShare toCalendarResourceShare(CalendarResourceShareEntity calendarResourceShare) {
		String username = Optional.ofNullable(calendarResourceShare.getUser()).map(User::getUserName).orElse(null);
		String group = Optional.ofNullable(calendarResourceShare.getGroup()).map(UserGroup::getName).orElse(null);
		Long resourceId = Optional.ofNullable(calendarResourceShare.getResource()).map(CalendarResourceEntity::getId).orElse(null);
		Long resourceGroupId = Optional.ofNullable(calendarResourceShare.getResourceGroup()).map(CalendarResourceGroupEntity::getId).orElse(null);

		return CalendarResourceShare.builder()
				.id(calendarResourceShare.getId())
				.username(username)
				.group(group)
				.resourceId(resourceId)
				.resourceGroupId(resourceGroupId)
				.build();
	}
}

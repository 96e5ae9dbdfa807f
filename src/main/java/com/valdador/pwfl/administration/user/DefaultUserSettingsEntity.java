/*
 * JPA entity mapping one default user setting to a row of pm_default_userdata: a
 * sequence-generated id plus the setting's name and its value, both stored as text.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_default_userdata")
@SequenceGenerator(name = "pm_default_userdata_id_seq", sequenceName = "pm_default_userdata_id_seq")
class DefaultUserSettingsEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_default_userdata_id_seq")
    private Long id;

    @Column(name = "fieldname")
    private String fieldName;

    @Column(name = "fieldvalue")
    private String fieldValue;

    /**
     * Stores the enum's name string rather than the enum, so rows are keyed by that string; the
     * no-args constructor remains for JPA.
     */
    DefaultUserSettingsEntity(UserSetting fieldName, String fieldValue) {
        this.fieldName = fieldName.getName();
        this.fieldValue = fieldValue;
    }
}

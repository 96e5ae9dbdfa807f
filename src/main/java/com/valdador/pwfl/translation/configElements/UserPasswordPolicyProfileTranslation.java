/*
 * Maps table pm_userpasswordpolicyprof_tr, where each row is the text for one locale of one field
 * of a UserPasswordPolicyProfile. Ids come from their own sequence, the profile is loaded lazily
 * through translated_entity_id, and the field type column must be set.
 */
package com.valdador.pwfl.translation.configElements;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_userpasswordpolicyprof_tr")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserPasswordPolicyProfileTranslation {

    private static final String SEQ = "pm_userpasswpolprof_tr_id_seq";
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = UserPasswordPolicyProfileTranslation.SEQ)
    @SequenceGenerator(name = UserPasswordPolicyProfileTranslation.SEQ, sequenceName = UserPasswordPolicyProfileTranslation.SEQ)
    private Long id;

    /**
     * Locale is mapped to a column with the default name and no constraints, so it may be null.
     */
    private String locale;

    @Column(length = 1024)
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private UserPasswordPolicyProfile translatedEntity;

    /**
     * This column is mandatory, and the enum is written as its constant name rather than its
     * ordinal, so reordering constants keeps stored rows valid.
     */
    @Column(name = "translated_field_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private TranslatedFieldType translatedFieldType;
}

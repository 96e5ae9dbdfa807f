/*
 * JPA entity holding one translated text for a resource group, with the group it belongs to, a
 * locale string, the translated value and the field of the group it translates.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@Entity
@Table(name = "pm_cal_res_group_translations")
@SequenceGenerator(
        name = "pm_cal_res_gr_tr_id_seq",
        sequenceName = "pm_cal_res_gr_tr_id_seq"
)
public class CalendarResourceGroupTranslation {

    /**
     * Equals the name of the translatedEntity field.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_cal_res_gr_tr_id_seq")
    private Long id;

    private String locale;

    /**
     * Translated text is limited to 1024 characters by the column length.
     */
    @Column(length = 1024)
    private String value;

    /**
     * Owning side of the group's translations list, so deleting the group removes these rows by
     * cascade.
     */
    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private CalendarResourceGroupEntity translatedEntity;

    /**
     * The enum is stored by its constant name and must not be null.
     */
    @Enumerated(value = EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}

/*
 * Holds one translated string for a field of a notification definition: the locale, the text, the
 * owning NotificationDefTable row and which field it translates. Lombok supplies the accessors, a
 * builder and both constructors.
 */
package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.notifications.NotificationDefTable;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NotificationDefTranslation {

    /**
     * Sequence name used both as the generator's name and as the database sequence that supplies
     * ids.
     */
    private static final String SEQ = "pm_notificationdef_tr_id_seq";
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = NotificationDefTranslation.SEQ)
    @SequenceGenerator(name = NotificationDefTranslation.SEQ, sequenceName = NotificationDefTranslation.SEQ)
    private Long id;

    private String locale;

    @Column(length = 1024)
    private String value;

    /**
     * Lazy many-to-one link, so the owning row is loaded only when it is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private NotificationDefTable translatedEntity;

    /**
     * Stored by enum constant name, so renaming a constant breaks existing rows.
     */
    @Column(name = "translated_field_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private TranslatedFieldType translatedFieldType;
}

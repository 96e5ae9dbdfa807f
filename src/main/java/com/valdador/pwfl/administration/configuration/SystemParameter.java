/*
 * Maps one row of pm_systemparameter: the value is kept as text and turned into the parameter's
 * type only when read, with passwords passed through TextCipher on the way in and out. Because
 * setValue decides on encryption from parameterType, the type must be set before the value; a
 * value set first and the type changed to PASSWORD afterwards stays plain text.
 */
package com.valdador.pwfl.administration.configuration;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.administration.configuration.exception.EncryptingException;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A system parameter: its key, its value kept as text and read in the parameter's type, its
 * category, and whether it is hidden, removable and waiting for a restart to take effect. A
 * password is stored encrypted.
 */
@Entity
@Table(name = "pm_systemparameter")
@SequenceGenerator(name = "pm_systemparameter_seq", sequenceName = "pm_systemparameter_seq")
@Getter
@Setter
@NoArgsConstructor
public class SystemParameter {

    /**
     * Read by getValueDate, which makes a new SimpleDateFormat per call because that class is not
     * thread-safe.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_systemparameter_seq")
    private Long id;

    @Column(name = "parameterkey", nullable = false, unique = true)
    private String key;

    /**
     * Lombok accessors are switched off so reads and writes go through the methods below, which
     * handle encryption and typing.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    @Column(name = "parametervalue", length = 4000)
    private String value;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ParameterType parameterType;

    /**
     * Persisting a parameter whose category is new persists the category with it.
     */
    @ManyToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "categoryid")
    private Category category;

    private boolean hidden;

    private boolean removable;

    private boolean waitingForRestart;

    /**
     * Combo values are saved and removed with the parameter; each one must also point back here,
     * as its side owns the column.
     */
    @OneToMany(mappedBy = "parameter", cascade = CascadeType.ALL)
    private List<ComboValue> comboValues = new ArrayList<>();

    public SystemParameter(String key, ParameterType parameterType, Category category) {
        this.key = key;
        this.parameterType = parameterType;
        this.category = category;
    }

    public boolean isNull() {
        return value == null;
    }

    /**
     * @return the stored text: a password stays encrypted
     */
    public String getValueString() {
        return value;
    }

    /**
     * @return the value in the parameter's type, a password decrypted, or null when none is set
     */
    public Object getValue() {
        // A stored null is returned as null for every type before the switch, which would throw
        // NullPointerException if parameterType were null.
        if (value == null) {
            return null;
        }
        switch (parameterType) {
            case PASSWORD:
                try {
                    return TextCipher.decrypt(value);
                } catch (Exception e) {
                    throw new DecryptingException("Failed to decrypt parameter " + key, e);
                }
            case BOOLEAN:
                return getValueBool();
            case LONG:
                return getValueLong();
            case DOUBLE:
                return getValueDouble();
            case DATE:
                return getValueDate();
            default:
                return value;
        }
    }

    /**
     * A password is encrypted before it is kept.
     */
    public void setValue(String value) {
        // A null value is stored as null, clearing the parameter without touching the cipher.
        if (value != null && parameterType == ParameterType.PASSWORD) {
            try {
                value = TextCipher.encrypt(value);
            } catch (Exception e) {
                throw new EncryptingException("Failed to encrypt parameter " + key, e);
            }
        }
        this.value = value;
    }

    public Boolean getValueBool() {
        // Boolean.valueOf gives true only for "true" in any letter case, so " TRUE " is true and
        // "yes" or "1" are false.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    public Long getValueLong() {
        // Long.valueOf throws NumberFormatException on text such as "12a"; " 42 " becomes 42 after
        // the trim.
        return value == null ? null : Long.valueOf(value.trim());
    }

    public Double getValueDouble() {
        return value == null ? null : Double.valueOf(value.trim());
    }

    public Date getValueDate() {
        try {
            // Unlike the other getters this does not trim; a ParseException becomes an unchecked
            // IllegalStateException naming the key.
            return value == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw new IllegalStateException("Parameter " + key + " holds no date: " + value, e);
        }
    }
}

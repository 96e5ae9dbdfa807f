package com.valdador.pwfl.administration.user.security.password;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A password of the dictionary of passwords open to a dictionary attack.
 */
@Entity
@Table(name = "pm_dictionarypassword")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DictionaryPassword {

    @Id
    private String password;
}

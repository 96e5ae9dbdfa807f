package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the licence loaded into the database and the values that it holds.
 */
@Service("internalLicenseService")
public class InternalLicenseService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private LicenseDecrypter decrypter;

    /**
     * @return the licence loaded last, or null when none is
     */
    @Transactional(readOnly = true)
    public License getLicense() {
        return (License) sessionFactory.getCurrentSession().createQuery("from License l order by l.id desc")
                .setMaxResults(1).uniqueResult();
    }

    /**
     * @return the values of the licence loaded last, in the order of the licence file
     */
    @Transactional(readOnly = true)
    public List<String> readLicenseDataFromDatabase() throws LicenseInvalidException {
        License license = getLicense();
        if (license == null || license.getContent() == null) {
            throw new LicenseInvalidException("No licence is loaded");
        }
        String values = decrypter.decrypt(new ByteArrayInputStream(license.getContent()));
        return Arrays.asList(values.split(java.util.regex.Pattern.quote(LicenseData.getValuesSeparator()), -1));
    }
}

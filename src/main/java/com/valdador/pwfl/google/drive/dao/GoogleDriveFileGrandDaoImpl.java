/*
 * Stores, through Hibernate, the sharing grants recorded for each workflow file. Every query
 * restricts on the file's id through an alias on the file association. Two kinds of grant are kept
 * apart: anyone grants, stored with an empty email, and per-email grants, looked up by file and
 * email. deactivateFileGrants switches per-email grants off and leaves anyone grants untouched,
 * whereas removeFileGrants deletes every grant of the file.
 */
package com.valdador.pwfl.google.drive.dao;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.google.drive.domain.GoogleDriveFileGrant;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class GoogleDriveFileGrandDaoImpl extends HibernateEditableDao<GoogleDriveFileGrant, Long> implements GoogleDriveFileGrandDao {

    @Autowired
    public GoogleDriveFileGrandDaoImpl() {
    }

    @Override
    @Transactional
    public List<GoogleDriveFileGrant> getByFile(WfFile file) {
        DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        // The alias joins the file association so the restriction can address file.id.
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        return findByCriteria(dc);
    }

    @Override
    @Transactional
    public Optional<GoogleDriveFileGrant> getAnyoneGrantForFile(WfFile file) {
        DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        dc.add(Restrictions.eq("type", GoogleDriveFileGrantType.ANYONE));
        // An empty Optional means no anyone grant is recorded for the file.
        return Optional.ofNullable(findOne(dc));
    }

    @Override
    @Transactional
    public void addAnyoneGrantForFile(WfFile file) {
        // Always inserts a new active row and does not look up an existing anyone grant first.
        GoogleDriveFileGrant googleDriveFileGrant = GoogleDriveFileGrant.builder()
                .file(file)
                .email("")
                .type(GoogleDriveFileGrantType.ANYONE)
                .active(true)
                .build();
        save(googleDriveFileGrant);
    }

    @Override
    @Transactional
    public List<GoogleDriveFileGrant> getGrantsOtherThanAnyoneForFile(WfFile file) {
        DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        // Returns every grant whose type is not ANYONE, whether active or not.
        dc.add(Restrictions.ne("type", GoogleDriveFileGrantType.ANYONE));
        return findByCriteria(dc);
    }

    @Override
    @Transactional
    public void addGrantsForFile(WfFile file, List<GoogleDriveFileGrantDto> grants) {
        // Upserts by file and email. An existing row, even a deactivated one, is reactivated and
        // takes the new type; otherwise a new active row is created. For example, a deactivated
        // READ grant for an email that is sent again with another type becomes active with that
        // type.
        grants.forEach(grantDto -> {
            Optional<GoogleDriveFileGrant> grantInBase = getByFileAndEmail(file, grantDto.getEmail());
            if (grantInBase.isPresent()) {
                GoogleDriveFileGrant grant = grantInBase.get();
                grant.setActive(true);
                grant.setType(grantDto.getType());
                save(grant);
            } else {
                GoogleDriveFileGrant googleDriveFileGrant = GoogleDriveFileGrant.builder()
                    .file(file)
                    .email(grantDto.getEmail())
                    .type(grantDto.getType())
                    .active(true)
                    .build();
                save(googleDriveFileGrant);
            }
        });
    }

    @Override
    @Transactional
    public void removeFileGrants(WfFile file) {
        // Deletes every row for the file, including the anyone grant.
        getByFile(file).forEach(this::delete);
    }

    @Override
    @Transactional
    public void deactivateFileGrants(WfFile file) {
        getByFile(file).forEach(grant -> {
            // Anyone grants keep their active flag, and only per-email grants are switched off,
            // each through a separate update.
            if (grant.getType() != GoogleDriveFileGrantType.ANYONE) {
                grant.setActive(false);
                update(grant);
            }
        });
    }

    @Override
    @Transactional
    public void removeFileAnyoneGrant(WfFile file) {
        Optional<GoogleDriveFileGrant> googleDriveFileGrant = getAnyoneGrantForFile(file);
        // Does nothing when no anyone grant is recorded.
        googleDriveFileGrant.ifPresent(this::delete);
    }

    @Transactional
    @Override
    public Optional<GoogleDriveFileGrant> getByFileAndEmail(WfFile file, String email) {
        DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        // Emails are matched as exact strings.
        dc.add(Restrictions.eq("email", email));
        return Optional.ofNullable(findOne(dc));
    }
}

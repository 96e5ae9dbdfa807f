/*
 * Imports link definitions with their indexes, document-class connections and rights, creating
 * only links whose name is not yet stored. Each DTO is converted and matched by exact name against
 * the links loaded at the start. A new link is saved first, then its indexes are saved. Its
 * connections then resolve names to document classes, class indexes and the just-saved link
 * indexes. Finally, the link name inside each right's level is rewritten to the link id. The
 * result lists one link per DTO, stored or new, and only new links are audited.
 */
package com.valdador.pwfl.configuration.imports.archive;

import static com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit.ElementType.LINKS;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkConnectionDao;
import com.valdador.pwfl.archive.LinkDao;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkIndexDao;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoLinkConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoLinkIndexConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkIndex;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportLinks {

    @Autowired
    private LinkService linkService;
    @Autowired
    private LinkDao linkDao;
    @Autowired
    private LinkConnectionDao linkConnectionDao;
    @Autowired
    private LinkIndexDao linkIndexDao;

    @Autowired
    private DocumentClassService documentClassService;
    @Autowired
    private DocumentClassIndexDao documentClassIndexDao;

    @Autowired
    private ConfigurationImportSystemRights importRights;

    @Transactional
    public List<Link> importConfiguration(List<ConfigurationDtoLink> linksDto, ConfigurationTransferAudit importAudit) {
        List<Link> importedLinks = new ArrayList<>();
        // Loaded once per call. Links saved later in this loop are not added here, so duplicate
        // new names in one import are each saved.
        List<Link> linksInBase = linkService.getAll(new String[]{"indexes"});

        if (CollectionUtils.isNotEmpty(linksDto)) {
            // Document classes and their indexes are fetched only when there is something to
            // import, and every connection lookup in the loop shares them.
            List<DocumentClass> allDocumentClasses = documentClassService.getAll();
            List<DocumentClassIndex> allDocClassIndexes = documentClassIndexDao.getAll();

            for (ConfigurationDtoLink linkDto : linksDto) {
                Link link = ConfigurationDtoLinkConverter.convertToEntity(linkDto);
                Optional<Link> linkInBase = linksInBase.stream().filter(l -> l.getName().equals(link.getName())).findAny();

                if (linkInBase.isPresent()) {
                    // overriding existing links is disabled
                    linkDto.getMetadata().setCanBeOverride(false);

                    if (linkDto.getMetadata().isCanBeOverride()){
                        linkInBase.get().setDescription(link.getDescription());
                        linkDao.update(linkInBase.get());
                        if (CollectionUtils.isNotEmpty(linkInBase.get().getIndexes()))
                            linkInBase.get().getIndexes().forEach(li -> linkService.deleteLinkIndex(li.getId()));
                        if (CollectionUtils.isNotEmpty(linkInBase.get().getConnections()))
                            linkInBase.get().getConnections().forEach(lc -> linkConnectionDao.delete(lc));

                        importIndexes(linkDto, link);
                        importLinkConnections(linkDto, link, allDocumentClasses, allDocClassIndexes);
                        importRights(linkDto, link);
                        link.setId(linkInBase.get().getId());
                    }
                    // A matched link is returned unchanged. Its indexes, connections and rights
                    // are not touched, and it gets no audit entry.
                    importedLinks.add(linkInBase.get());
                } else {
                    // The save must come before the helpers: importLinkConnections compares
                    // link.getId() with each index's link, and importRights writes link.getId()
                    // into right levels.
                    linkDao.save(link);

                    // Indexes must be saved before connections, because the connection step finds
                    // link indexes by reading them back from the DAO.
                    importIndexes(linkDto, link);
                    importLinkConnections(linkDto, link, allDocumentClasses, allDocClassIndexes);
                    importRights(linkDto, link);
                    importedLinks.add(link);
                    importAudit.addElement(LINKS, link.getName());
                }
            }
        }
        return importedLinks;
    }

    /**
     * Runs only when the indexes section is present, marked selected and non-empty. Each index DTO
     * becomes an entity tied to the given link and is saved on its own.
     */
    private void importIndexes(ConfigurationDtoLink linkDto, Link link) {
        if (linkDto.getIndexes() !=null && linkDto.getIndexes().getMetadata().isSelected() && CollectionUtils.isNotEmpty(linkDto.getIndexes().getList())) {
            for (ConfigurationDtoLinkIndex indexDto : linkDto.getIndexes().getList()) {
                LinkIndex index = ConfigurationDtoLinkIndexConverter.convertToEntity(indexDto);
                index.setLink(link);
                linkIndexDao.save(index);
            }
        }
    }

    /**
     * Each connection DTO becomes one saved LinkConnection whose references are resolved by name.
     * A reference that finds no match is stored as null rather than failing the import.
     */
    private void importLinkConnections(ConfigurationDtoLink linkDto, Link link, List<DocumentClass> allDocumentClasses, List<DocumentClassIndex> allDocClassIndexes) {
        if (linkDto.getConnections() != null && linkDto.getConnections().getMetadata().isSelected() && CollectionUtils.isNotEmpty(linkDto.getConnections().getList())) {
            for (ConfigurationDtoLinkConnection connDto : linkDto.getConnections().getList()) {
                LinkConnection linkConnection = new LinkConnection();
                linkConnection.setDocumentClass(allDocumentClasses.stream()
                        .filter(dc -> dc.getName().equals(connDto.getDocumentClassName()))
                        .findFirst().orElse(null));
                // The class index is searched only when the document class resolved. It must
                // belong to that class, compared by id, and carry the requested name, so an index
                // of the same name in another class is not picked.
                linkConnection.setDocumentClassIndex(allDocClassIndexes.stream()
                        .filter(i -> linkConnection.getDocumentClass() != null && i.getDocumentClass().getId().equals(linkConnection.getDocumentClass().getId()) && i.getName().equals(connDto.getDocumentClassIndexName()))
                        .findFirst().orElse(null)
                );
                // Looked up by name among this link's own indexes, after importIndexes has saved
                // them.
                linkConnection.setLinkIndex(linkIndexDao.getAll().stream()
                        .filter(li -> li.getLink() != null && link.getId().equals(li.getLink().getId()) && li.getName().equals(connDto.getLinkIndexName()))
                        .findFirst().orElse(null));
                linkConnection.setLink(link);
                linkConnectionDao.save(linkConnection);
            }
        }
    }

    /**
     * Runs only when the rights section is present and selected. Each right is rewritten in place
     * on the DTO before being handed to the shared rights importer.
     */
    private void importRights(ConfigurationDtoLink linkDto, Link link) {
        if (linkDto.getRights() != null && linkDto.getRights().getMetadata().isSelected()) {
            for (ConfigurationDtoRight right : linkDto.getRights().getList()) {
                // Every case-insensitive occurrence of the link name in the level is replaced by
                // the link id. For example, level "LINK_Orders" for link "orders" saved with id 12
                // becomes "LINK_12". The name is matched literally.
                String correctRightLevel = right.getLevel().replaceAll("(?i)" + Pattern.quote(linkDto.getName()), String.valueOf(link.getId()));
                right.setLevel(correctRightLevel);
                importRights.importRight(right);
            }
        }
    }
}

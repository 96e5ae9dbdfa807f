/*
 * Manages archive document classes: their creation and deletion, their indexes and actions, index
 * value patterns, storage paths on disk, filtering by user rights and process, and translated
 * names. Each class gets its own data table, and each index adds a column to it, named from the
 * class id and index id as built in generateAddIndexQuery. Creating a class runs in this order:
 * validate, save to get an id, create the table, then derive the index path from that id and save
 * again. Deleting a class removes the row and table first, then its protections and rights, and
 * finally its files on disk.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DocumentClassAlreadyExistException;
import com.valdador.pwfl.archive.exception.LinkExistsForIndexException;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the name documentClassService and exported through Provides as
 * DocumentClassService; get and findByCriteria come from BaseFinderImpl and work through the dao
 * set below.
 */
@Service("documentClassService")
@Provides({DocumentClassService.class})
public class DocumentClassServiceImpl extends BaseFinderImpl<DocumentClass, Long, DocumentClassDao> implements DocumentClassService {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassServiceImpl.class);

    // Right levels under this prefix plus a class id are removed when the class is deleted; see
    // deleteRights.
    private final String DOC_CLASS_RIGHT_PREFIX = "system.archive.docclasses.";


	@Autowired
    private ArchiveStorageService archiveStorageService;
	
	@Autowired
    private DocumentClassIndexDao indexDao;
	
	@Autowired
    private DocumentClassActionDao actionDao;
	
	@Autowired
    private IndexPatternDao patternDao;
	
	@Autowired
    private QueryExecutor queryExecutor;
	
	@Autowired
    private LinkConnectionDao linkConnectionDao;
    @Autowired
    private ProcessService processService;

    
	// Setter injection fills the dao field of BaseFinderImpl, which every inherited finder call in
	// this class uses.
	@Autowired
	public void setDao(DocumentClassDao dao) {
		this.dao = dao;
	}
	
    
	@Transactional
	@Override
	public List<DocumentClass> getAll(final String... join) {
        // Sorts classes by orderId and join-fetches each named association. With no join names,
        // this is a plain ordered list.
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
        dc.addOrder(Order.asc("orderId"));

        for (String j : join) {
	    	dc.setFetchMode(j, FetchMode.JOIN);
	    }
        
	    // Join-fetching a collection returns one root row per child row, so duplicates are
	    // collapsed here.
	    dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
	    
		return findByCriteria(dc);
	}

	// Changes dc in place: a directory given only by name is replaced by the one looked up by that
	// name. Throws IllegalArgumentException for a missing name or directory, or a directory with
	// neither id nor name. A name that is already taken is rejected with a ServiceException
	// wrapping DocumentClassAlreadyExistException.
	private void validateDocClass(DocumentClass dc) {
    	if(StringUtils.isEmpty(dc.getName())) {
    		throw new IllegalArgumentException("Klasa dokumentów musi posiadać nazwę");
    	}
		if(dc.getDirectory() == null) {
    		throw new IllegalArgumentException("Klasa dokumentów musi być przypisana do katalogu.");
    	}
		if(dc.getDirectory().getId() == null && dc.getDirectory().getDirectoryName() == null) {
			throw new IllegalArgumentException("Błędnie zdefiniowany katalog dla klasy dokumentów. Katalog musi posiadać zdefiniowane id lub nazwę.");
		}
		//Jeżeli nazwa katalogu została przekazana, a nie jego id znajdźmy go i przekazamy do dórznego parametru
		if(dc.getDirectory().getId() == null)  {
			dc.setDirectory(archiveStorageService.getDirectory(dc.getDirectory().getDirectoryName()));
		} 
		DocumentClass existing = getDocumentClass(dc.getName());
		if(existing != null) {
			throw new ServiceException(new DocumentClassAlreadyExistException("Klasa o nazwie: " + dc.getName() + " już istnieje"));
		}  
	}
	
	@Transactional
	@Override
	public void createDocumentClass(final DocumentClass dc) {
		validateDocClass(dc);
        // save assigns the id, and both the table creation and the index path depend on it. This
        // is why the path is set afterwards and persisted by the later update.
        dao.save(dc);
		dao.createDocClassTable(dc.getId());
		
		//Teraz przypisaliśmy klasie numer to możemy stworzyć ścieżkę katalogu indeksów
		if(dc.getDirectory() == null) {
    			throw new IllegalArgumentException("Nie podano katalogu dla klasy dokumenów");
    	 } else {
    		    String path = archiveStorageService.getDirectoryPath(dc.getDirectory());
	    		// For example, with directory path /arch/d1 and id 42, the index path becomes
	    		// /arch/d1/indexDir_42, using the platform separator.
	    		dc.setIndexPath(path + File.separator + "indexDir_" + dc.getId());
    	 }
		dao.update(dc);
    }

	@Override
	@Transactional
	public void deleteDocumentClass(final String name) {
		// Looks the class up by name, then uses the same cleanup as deletion by id.
		DocumentClass dc = dao.getByField("name", name);
        delete(dc);
	}

    @Override
    @Transactional
    public void deleteDocumentClass(Long documentClassId) {
		// Removes the class from every process before its row is deleted.
		processService.deleteDocClassFromAllProcesses(documentClassId);
        DocumentClass dc = get(documentClassId);
        delete(dc);
    }

    @Override
    @Transactional
    public void delete(DocumentClass dc) {
        // The file set is read before the entity is deleted, so the disk files can still be
        // removed after all database deletes have run.
        Set<WfFile> files = dc.getFiles();
        dao.delete(dc);
        dao.deleteDocClassTable(dc.getId());
        deleteProtections(dc.getId());
        deleteRights(dc.getId());
        deleteFilesFromDisk(files);
    }

    // Bulk HQL delete. For id 7 it matches level "system.archive.docclasses.7" exactly or anything
    // like "system.archive.docclasses.7.%". The dot keeps class 70 from matching.
    private void deleteRights(Long id) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("delete from Right where level = :exactLevel or level like :level ");
        Query q = queryExecutor.createQuery(queryString.toString());
        q.setParameter("exactLevel", DOC_CLASS_RIGHT_PREFIX + id);
        q.setParameter("level", DOC_CLASS_RIGHT_PREFIX + id + ".%");
        q.executeUpdate();
    }

    // Bulk HQL delete of every protection row tied to the class id. Being a bulk statement, it
    // does not go through entity cascades.
    private void deleteProtections(Long documentClassId) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("delete from DocumentProtection where documentClass.id=:dcId ");
        Query q = queryExecutor.createQuery(queryString.toString());
        q.setParameter("dcId", documentClassId);
        q.executeUpdate();
    }

    // The boolean from File.delete is not checked, so a file that cannot be removed stays on disk
    // and no error is raised.
    private void deleteFilesFromDisk(Set<WfFile> files) {
        for (WfFile wfFile : files) {
            String path = wfFile.getFullPath();

            File file = new File(path);
            file.delete();
        }
    }

	@Transactional
	@Override
	public void addIndexToDocumentClass(Long documentClassId, DocumentClassIndex index) {
	    log.debug("Adding new index {}, documentClassId {}", index, documentClassId);
        // When no order is given, the index goes after the highest existing one. For example,
        // existing orders 0, 1 and 4 give 5; a class with no indexes gives 0.
        if (index.getOrderId() == null) {
            Set<DocumentClassIndex> indexes = get(documentClassId, "indexes").getIndexes();
            Optional<Long> maxIndexOptional = indexes.stream()
                    .map(DocumentClassIndex::getOrderId)
                    .max(Long::compareTo);
            if (maxIndexOptional.isPresent()) {
                index.setOrderId(maxIndexOptional.get() + 1L);
            } else {
                index.setOrderId(0L);
            }
        }
	    DocumentClass documentClass = dao.get(documentClassId);
        index.setDocumentClass(documentClass);
        // The index is saved before the DDL runs, because the new column name is built from its
        // generated id.
        indexDao.save(index);
        log.debug("Index {} saved", index);
		String query = generateAddIndexQuery(index, documentClassId);
		// Runs as native SQL, because it alters the class data table directly.
		queryExecutor.createSQLQuery(query).executeUpdate();
		log.debug("Data table for index {} has been created", index);
	}
	
	@Override
	@Transactional
	public DocumentClassIndex updateIndexInDocumentClass(Long docClassId, DocumentClassIndex index) {
	    log.debug("Updating index {}, documentClassId {}", index, docClassId);
        DocumentClass documentClass = get(docClassId, "indexes");
		DocumentClassIndex currentIndex = indexDao.get(index.getId());
		//check if type changed
        if (!index.getType().equals(currentIndex.getType())) {
            log.debug("Index {} needs to change its type", index);
            // Throws before anything is removed if a link connection still uses this index.
            checkLinks(currentIndex);
            // Removing it from the class collection before saving keeps the class from holding a
            // reference to the deleted index.
            documentClass.getIndexes().remove(currentIndex);
            indexDao.delete(currentIndex);
            dao.save(documentClass);
            log.debug("Old index {} has been deleted ", index.getId());
            // New pattern objects are built without ids, so they are inserted rather than
            // reattached from the old index.
            List<IndexPattern> newPatterns = index.getPatterns().stream()
                    .map((pattern) -> IndexPattern.builder()
                            .pattern(pattern.getPattern())
                            .replacement(pattern.getReplacement())
                            .isRegex(pattern.getIsRegex())
                            .build())
                    .collect(Collectors.toList());
            DocumentClassIndex newIndex = DocumentClassIndex.builder()
                    .name(index.getName())
                    .description(index.getDescription())
                    .values(index.getValues())
                    .type(index.getType())
                    .patterns(newPatterns)
                    .build();
            // Sets the back reference so each copied pattern belongs to the new index when it is
            // saved.
            newPatterns.forEach(pattern -> pattern.setIndex(newIndex));

            addIndexToDocumentClass(index.getDocumentClass().getId(), newIndex);
            return newIndex;
        } else {
            currentIndex.setName(index.getName());
            currentIndex.setDescription(index.getDescription());
            currentIndex.setValues(index.getValues());
            mergePatterns(index, currentIndex);
            log.debug("Pattern value has been changed for index {}", index);
            indexDao.update(currentIndex);
            log.debug("Index {} has been updated", currentIndex);
            return currentIndex;
        }
	}

    // Finds link connections that reference the index id. If there are any, it throws
    // LinkExistsForIndexException listing their link names, for example "A, B".
    private void checkLinks(DocumentClassIndex currentIndex) {
        DetachedCriteria criteria = DetachedCriteria.forClass(LinkConnection.class);
        criteria.add(Restrictions.eq("documentClassIndex.id", currentIndex.getId()));
        List<LinkConnection> linkConnections = linkConnectionDao.findByCriteria(criteria);
        if(!linkConnections.isEmpty()) {
            String links = linkConnections.stream()
                    .map(linkConnection -> linkConnection.getLink().getName())
                    .collect(Collectors.joining(", "));
            throw new LinkExistsForIndexException(links);
        }

    }

    // Incoming patterns with no id are new. Existing patterns whose id appears in the incoming
    // list get its pattern, replacement and regex flag. Any other existing pattern is deleted. For
    // example, current {1, 2} against incoming {1, new} updates 1, deletes 2 and adds new.
    private void mergePatterns(DocumentClassIndex index, DocumentClassIndex currentIndex) {
        List<IndexPattern> toAdd = index.getPatterns().stream()
                .filter((pattern) -> pattern.getId() == null)
                .collect(Collectors.toList());
        // Deletions are collected first and applied after the loop, so the collection is not
        // changed while it is being iterated.
        List<IndexPattern> toDelete = new LinkedList<>();

        currentIndex.getPatterns().forEach((currentPattern) -> {
            Optional<IndexPattern> foundPatternOptional = index.getPatterns().stream()
                    .filter((newPattern) -> currentPattern.getId().equals(newPattern.getId()))
                    .findFirst();
            if(foundPatternOptional.isPresent()) {
                IndexPattern foundPattern = foundPatternOptional.get();
                currentPattern.setPattern(foundPattern.getPattern());
                currentPattern.setReplacement(foundPattern.getReplacement());
                currentPattern.setIsRegex(foundPattern.getIsRegex());
            } else {
                toDelete.add(currentPattern);
            }
        });

        toDelete.forEach((patternToDelete) -> {
            currentIndex.getPatterns().removeIf((currentPattern) -> currentPattern.getId().equals(patternToDelete.getId()));
            patternDao.delete(patternToDelete);
            log.debug("Removed pattern " + patternToDelete.getId());
        });
        currentIndex.getPatterns().addAll(toAdd);
    }
	@Override
    @Transactional
	public void removeIndexFromDocumentClass(Long docClassId, String indexName) {
		// Restricts on the index name, then steps into the documentClass association to restrict
		// on the class id. Every match is deleted, and no match does nothing.
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassIndex.class);
		detachedCriteria.add(Restrictions.eq("name", indexName));
		detachedCriteria = detachedCriteria.createCriteria("documentClass");
		detachedCriteria.add(Restrictions.idEq(docClassId));
		List<DocumentClassIndex> list = indexDao.findByCriteria(detachedCriteria);
		for(DocumentClassIndex ind : list) {
			indexDao.delete(ind);
		}
	}

    @Transactional
    @Override
    public List<IndexPattern> findPatternForIndex(Long indexId) {
        DocumentClassIndex index = indexDao.get(indexId);
        return index.getPatterns();
    }

    @Transactional
    @Override
    public Map<Long, Object> executePatterns(Map<Long, Object> indexes) {
        Map<Long, Object> result = new HashMap<>();
        indexes.entrySet().forEach((indexEntry) -> {
            Long indexId = indexEntry.getKey();
            Object indexValueObject = indexEntry.getValue();

            List<IndexPattern> patterns = findPatternForIndex(indexId);

            // Patterns run in ascending id order, so each one sees the output of those before it.
            Collections.sort(patterns, Comparator.comparingLong(IndexPattern::getId));

            if (indexValueObject != null && !patterns.isEmpty()) {
                if (indexValueObject instanceof String) {

                    String indexValue = (String) indexValueObject;
                    for (IndexPattern pattern : patterns) {
                        // A null or empty replacement removes what was matched.
                        String replacement = StringUtils.defaultIfEmpty(pattern.getReplacement(), "");

                        // Regex patterns go through replaceAll, where the replacement can use
                        // group references. Literal ones use replace. For example, "AB-12" with
                        // literal "-" and an empty replacement gives "AB12".
                        if(pattern.getIsRegex()) {
                            indexValue = indexValue.replaceAll(pattern.getPattern(), replacement);
                        } else {
                            indexValue = indexValue.replace(pattern.getPattern(), replacement);
                        }
                    }
                    indexValueObject = indexValue;
                } else {
                    log.warn("Index with id {} is not type of String but has defined pattern", indexId);
                }
            }
            result.put(indexId, indexValueObject);

        });
        return result;
    }

	// Builds the DDL that adds one index column. For class 5 and index 12 of type LONG, it yields
	// "ALTER TABLE pm_idx0005 <dialect add-column text> idx00012 <dialect BIGINT name>". Any type
	// other than DOUBLE, LONG, DATE or DATETIME becomes a VARCHAR of the native database length.
	private String generateAddIndexQuery(DocumentClassIndex indexTable, Long docClassId) {
		StringBuilder alterQuery = new StringBuilder("ALTER TABLE pm_idx000");
		alterQuery.append(docClassId);
		alterQuery.append(' ');
		alterQuery.append(HibernateUtil.getDialect().getAddColumnString());
		alterQuery.append(" idx000");
		alterQuery.append(indexTable.getId());
		alterQuery.append(' ');
		if(indexTable.getType() == IndexType.DOUBLE) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.DOUBLE));
		} 
		else if(indexTable.getType() == IndexType.LONG) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
		}
		else if(indexTable.getType() == IndexType.DATE) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.DATE));
		}
		else if(indexTable.getType() == IndexType.DATETIME) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(Types.TIMESTAMP));
		} else {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(
							Types.VARCHAR,
							NativeDatabase.getImplementation().getVarcharLength(),
							0,
							0));
		}
		return alterQuery.toString();
	}

	@Transactional
	@Override
	public void addActionToDocumentClass(Long docClassId, DocumentClassAction action) {
		// Attaches the action to the loaded class before saving, so it is stored under that class.
		DocumentClass dc = dao.get(docClassId);
		action.setDocumentClass(dc);
		actionDao.save(action);
	}
	
	@Transactional
	@Override
	public void removeActionFromDocumentClass(Long docClassId, String actionName) {
		// Uses the same name-plus-class criteria as index removal and deletes every matching
		// action.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		dc.add(Restrictions.eq("name", actionName));
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
		List<DocumentClassAction> list = actionDao.findByCriteria(dc);
		for(DocumentClassAction ind : list) {
			actionDao.delete(ind);
		}
	}

	@Transactional
	@Override
	public void deleteDocumentClassAction(Long actionId) {
		// Loads the action by id and then deletes it.
		actionDao.delete(actionDao.get(actionId));
	}

    @Override
    @Transactional
    public String getFullPathForDocClass(Long docClassId) {

      // Fetches the directory and its device in the same query. A path is returned only when both
      // are set; otherwise a ServiceException naming the missing part is logged and thrown.
      DocumentClass dc = get(docClassId, "directory", "directory.device");
      if(dc.getDirectory() != null && dc.getDirectory().getDevice() != null) {
    	  		Directory dir = dc.getDirectory();
    	  		String fullPath = archiveStorageService.getDirectoryPath(dir);
    	  		
    	  		log.debug("fullPath: " + fullPath);
    			return fullPath;
      } else 
      if(dc.getDirectory() == null) {
    	  		String msg = "Klasa dokumentów o id: "+ docClassId +" nie jest przypisana do katalogu";
    			log.error(msg);
    			throw new ServiceException(msg);
      } else 
      if(dc.getDirectory().getDevice() == null) {
    	  		String msg = "Katalog o id: "+ dc.getDirectory().getId() +" nie jest przypisany do urządzenia";
    			log.error(msg);
    			throw new ServiceException(msg);
      }
      
      throw new ServiceException("Nieznany błąd podczas wyznaczania ścieżki do klasy dokumentów");
    }

	@Override
    @Transactional
	public DocumentClass getDocumentClass(String name, String... joins) {
		// Returns null when no class has this name, which validateDocClass relies on to detect
		// duplicates.
		return dao.getByField("name", name, joins);
	}
	
	@Override
	@Transactional
	public void updateDocumentClass(DocumentClass dc) {
		if (dc.getDirectory() == null) {
			throw new IllegalArgumentException("Nie podano katalogu dla klasy dokumenów");
		}
		String oldIndexPath = dc.getIndexPath();
		String path = archiveStorageService.getDirectoryPath(dc.getDirectory());
		dc.setIndexPath(path + File.separator + "indexDir_" + dc.getId());
		String newIndexPath = dc.getIndexPath();

		// przenieś niepusty katalog indeksów do nowej lokalizacji
		if (oldIndexPath != null && oldIndexPath.length() > 0) {
			File oldDir = new File(oldIndexPath);
			File newDir = new File(newIndexPath);
			// File.list returns null when the path is not a directory or cannot be read, so that
			// case is treated as nothing to move.
			if (oldDir.exists() && oldDir.list() != null && oldDir.list().length > 0) {
				try {
					// renameTo can fail, for example across file systems. A failure is logged,
					// and the old path is kept so the saved path still points at the index.
					boolean renamed = oldDir.renameTo(newDir);
					if (!renamed) {
						throw new Exception("Index move/rename failed, source path:" + oldDir.getAbsolutePath() + " destination path: " + newDir.getAbsolutePath());
					}
				} catch (Exception ex) {
					log.warn(ex.getMessage(), ex);
					dc.setIndexPath(oldIndexPath);
				}
			}
		}

		dao.update(dc);
	}

	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName) {
		return getDocumentClassesForUser(userName, true);
	}
	
	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight) {
		
		List<DocumentClass> list = getAll();
		List<DocumentClass> ret = new ArrayList<DocumentClass>();
		
		// Adding rights use ".release" and read rights use ".read". For example, reading class 3
		// checks "System.Archive.DocClasses.3.read".
		String RIGHT_LEVEL = withAddingRight ? ".release" : ".read";
		for (DocumentClass dc : list) {
			try {
					// right = 0 lub 1 -> prawo włączone, inna wartość -> prawo wyłączone
					int right = Authorization.checkRight("System.Archive.DocClasses."+dc.getId()+RIGHT_LEVEL, userName, false, false);
					if (right == 0 || right == 1)
						ret.add(dc);
			} catch (SQLException e) {
				// A failed right check aborts the whole call rather than skipping one class.
				throw new ServiceException(e);
			}
		}
 
		return ret;
	}
	
	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource uploadSource) {
		// The release right is narrowed by the upload source, with its suffix appended after
		// ".release".
		String rightLevel = ".release" + uploadSource.getRightSuffix();
		return getAll().stream().filter(documentClass -> {
            try {
                int right = Authorization.checkRight("System.Archive.DocClasses."+documentClass.getId()+rightLevel, userName, false, false);
				return right == 0 || right == 1;
            } catch (SQLException ex) {
                throw new ServiceException(ex);
            }
		}).collect(Collectors.toList());
	}

    @Override
    @Transactional
    public List<DocumentClass> getDocumentClassesForUserAndProcess(String userName, String processDefId, boolean withAddingRight) {
        // Keeps only classes the user may use that are also allowed for the process, combined by
        // CoreTools.findIntersectionOfLists.
        List<DocumentClass> docClassForUser = getDocumentClassesForUser(userName, withAddingRight);
        List<DocumentClass> docClassForProcess = getDocumentClassesForProcess(processDefId);
        return CoreTools.findIntersectionOfLists(docClassForUser, docClassForProcess);
    }

    @Override
    @Transactional
    public List<DocumentClass> getDocumentClassesForUserAndProcess(String userName, String processDefId) {
        // Same as above, but the user rights are checked for the PROCESS upload source.
        List<DocumentClass> docClassForUser = getDocumentClassesForUser(userName, DocumentUploadSource.PROCESS);
        List<DocumentClass> docClassForProcess = getDocumentClassesForProcess(processDefId);
        return CoreTools.findIntersectionOfLists(docClassForUser, docClassForProcess);
    }

	@Override
    @Transactional
    public File getDocumentClassDirectory(Long docClassId) {
		// Any ServiceException from the path lookup propagates unchanged.
		String path = getFullPathForDocClass(docClassId);

		return new File(path);
        
    }
    
	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForProcess(String processDefId) {
	    List<DocumentClass> docClassForProcess = new ArrayList<>();
        ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
        // With "selected", only classes configured on the process definition are returned. With ""
        // or "all", every class is returned. Any other value gives an empty list.
        String processDocClassType = pds.getProcessData(processDefId, "", "processDocClassType");
        if(processDocClassType.equals("selected")) {
            List<ProcessDocumentClass> processDefDocumentClasses = processService.getProcessDefDocumentClasses(processDefId);
            docClassForProcess = processDefDocumentClasses.stream()
                    .map(c -> c.getDocclass())
                    .collect(Collectors.toList());
        } else if(processDocClassType.equals("") || processDocClassType.equals("all")) {
            docClassForProcess = getAll();
        }
        return docClassForProcess;
    }

	/** The field of the document class in the current language (its own value when not translated). */
	@Transactional
	public String getDocumentClassTranslation(Long documentClassId, TranslatedFieldType fieldType) {
		// Uses the stored translation when there is one. Otherwise it falls back to the
		// description for DESCRIPTION and to the name for any other field type.
		String translation = translation("DocumentClassTranslation", documentClassId, fieldType);
		DocumentClass documentClass = get(documentClassId);
		return translation != null ? translation
				: fieldType == TranslatedFieldType.DESCRIPTION ? documentClass.getDescription() : documentClass.getName();
	}

	/** The field of the document class index in the current language (its own value when not translated). */
	@Transactional
	public String getDocumentClassIndexTranslation(Long documentClassIndexId, TranslatedFieldType fieldType) {
		// Same fallback as for classes, applied to a single index.
		String translation = translation("DocumentClassIndexTranslation", documentClassIndexId, fieldType);
		DocumentClassIndex index = indexDao.get(documentClassIndexId);
		return translation != null ? translation
				: fieldType == TranslatedFieldType.DESCRIPTION ? index.getDescription() : index.getName();
	}

	// The entity name is placed into the HQL text, and the callers here pass only fixed names. The
	// locale is the language code of the current request, such as "en". It returns the first value
	// found, or null when there are no rows or the value is null.
	private String translation(String entity, Long id, TranslatedFieldType fieldType) {
		List<?> values = queryExecutor.createQuery("select t.value from " + entity + " t where t.translatedEntity.id = :id"
				+ " and t.translatedFieldType = :type and t.locale = :locale")
				.setParameter("id", id)
				.setParameter("type", fieldType)
				.setParameter("locale", org.springframework.context.i18n.LocaleContextHolder.getLocale().getLanguage())
				.list();
		return values.isEmpty() || values.get(0) == null ? null : (String) values.get(0);
	}
}

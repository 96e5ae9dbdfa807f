/*
 * Pairs pm_customfile rows, reached through CustomFileDao, with files under the home directory's
 * customfiles folder, each named by its row's physical file name. Lookups and deletes resolve the
 * disk file through diskFile, which creates the folder when it is missing. Creating a file only
 * saves the row.
 */
package com.valdador.pwfl.customfile;

import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.customfile.dao.CustomFileDao;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps each custom file's row in pm_customfile and its content in the customfiles directory of
 * the home directory, under the row's physical file name.
 */
@Service
@Transactional
public class CustomFileServiceImpl implements CustomFileService {

	static final String DIRECTORY = "customfiles";

	@Autowired
	private CustomFileDao dao;

	@Override
	public Long createNewFile(String fileName) {
		return dao.save(new CustomFileEntity(fileName));
	}

	@Override
	public CustomFile getFile(Long id) {
		// An unknown id gives null without touching the disk.
		CustomFileEntity entity = dao.get(id);
		if (entity == null) {
			return null;
		}
		return new CustomFileImpl(entity.getId(), entity.getFileName(), entity.getCreationDate(), diskFile(entity));
	}

	@Override
	public void deleteFile(Long id) {
		CustomFileEntity entity = dao.get(id);
		if (entity != null) {
			// The disk file is deleted before the row; an unknown id does nothing.
			diskFile(entity).delete();
			dao.delete(entity);
		}
	}

	private File diskFile(CustomFileEntity entity) {
		try {
			// The home directory is read from the system property on each call, so that property
			// must be set before the first lookup.
			Path directory = Paths.get(System.getProperty(HomeDirectory.HOME_DIRECTORY), DIRECTORY);
			Files.createDirectories(directory);
			return directory.resolve(entity.getPhysicalFileName()).toFile();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create the directory of custom files", e);
		}
	}
}

/*
 * Compresses or decompresses a stored file on disk and updates its WfFile record to match. Both
 * methods load the record through the file service and return it untouched if it is already in the
 * requested state. Otherwise they stream the file through ZipArchiverManager into a sibling file.
 * Only after that copy succeeds are the compressed flag, size and system file name updated and the
 * source file deleted. On any exception the partial output is removed and the exception rethrown,
 * so the transaction rolls back.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("fileArchiver")
@Provides(com.valdador.pwfl.archive.FileArchiver.class)
public class FileArchiverImpl extends EditableServiceImpl<WfFile, Long, WfFileDao> implements FileArchiver {

	private static Logger log = Logger.getLogger(FileArchiver.class);

	@Autowired
	private FileService fileService;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WfFile compressFile(Long fileId) throws IOException {
		WfFile file = fileService.getFile(fileId);
		Assert.notNull(file, "File id: " + fileId + " not exist");
		// A file already in the requested state needs no work, so the record is returned as is;
		// uncompressFile does the same for the opposite state.
		if (file.isCompressed()) {
			return file;
		}

		File orgFile = new File(file.getFullPath());
		if (!orgFile.exists()) {
			throw new FileNotFoundException();
		}
		try {
			try (InputStream fileInputStream = new FileInputStream(orgFile);
					InputStream inputStream = ZipArchiverManager.compress(fileInputStream, file)) {
				File zipFile = new File(orgFile.getAbsolutePath() + ".zip");
				FileUtils.copyInputStreamToFile(inputStream, zipFile);
				file.setCompressed(true);
				file.setSize(FileUtils.sizeOf(zipFile));
				// The name gains the same .zip suffix as the file written above, and
				// uncompressFile later strips it.
				file.setSystemFileName(file.getSystemFileName() + ".zip");
			}
		} catch (Exception e) {
			log.debug("File compressing failed {}", e.getCause());
			File f = new File(orgFile.getAbsolutePath() + ".zip");
			if (f.isFile())
				f.delete();
			throw e;
		}

		// The original is deleted only after the archive is written and the record updated, so a
		// failure leaves it in place.
		orgFile.delete();
		return file;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WfFile uncompressFile(Long fileId) throws IOException {
		WfFile file = fileService.getFile(fileId);
		Assert.notNull(file, "File id: " + fileId + " not exist");
		if (!file.isCompressed()) {
			return file;
		}
		File orgFile = new File(file.getFullPath());
		if (!orgFile.exists()) {
			throw new FileNotFoundException();
		}

		// Drops the last four characters, the .zip suffix added by compressFile; for example,
		// /data/a.txt.zip becomes /data/a.txt.
		String name = orgFile.getAbsolutePath().substring(0, orgFile.getAbsolutePath().length() - 4);
		try {
			try (InputStream fileInputStream = new FileInputStream(orgFile);
					InputStream inputStream = ZipArchiverManager.uncompress(fileInputStream, file)) {
				File unzippedFile = new File(name);
				FileUtils.copyInputStreamToFile(inputStream, unzippedFile);
				file.setCompressed(false);
				file.setSize(FileUtils.sizeOf(unzippedFile));
				file.setSystemFileName(unzippedFile.getName());
			}
		} catch (Exception e) {
			log.debug("File uncompressing failed {}", e.getCause());
			File f = new File(name);
			if (f.isFile())
				f.delete();
			throw e;
		}
		orgFile.delete();
		return file;
	}

}

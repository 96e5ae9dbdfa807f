/*
 * Manages archive storage in two parts: devices, each a base path on disk with a size and
 * free-space budget, and a tree of directories linked through rootDir. It keeps the database
 * records and the real folders in step. Creating a directory validates it, resolves its device by
 * name when no id is set, makes each missing folder level under the device path, and only then
 * charges the directory size to the device's free space; deleting a directory gives that space
 * back. Directory names may hold date placeholders that are expanded each time a path is built, so
 * a resolved path depends on the current date. Used space is measured either by summing stored
 * file sizes over a directory subtree in the database or by walking the files on disk.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.archive.exception.RemovingDeviceWithDirException;
import com.valdador.pwfl.archive.exception.RemovingDirWithDocClassException;
import com.valdador.pwfl.archive.exception.RemovingRootDirectoryException;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("archiveService")
@Provides(ArchiveStorageService.class)
public class ArchiveStorageServiceImpl implements ArchiveStorageService {
	private static Logger log = Logger.getLogger(ArchiveStorageServiceImpl.class);
	@Autowired
	private DirectoryDao dirDao;
	@Autowired
	private DeviceDao devDao;
	@Autowired
	private QueryExecutor qe;
	@Autowired
	private DocumentClassDao docClassDao;

	
	/**
	 * Requires a name and rewrites devicePath into normalized form with a trailing separator, so
	 * later plain concatenation (devicePath + dirPath) forms a path. Throws if that folder does
	 * not exist on disk.
	 */
	private void validateDev(Device dev) throws DeviceNotExistOnDiskException{
		  if (StringUtils.isEmpty(dev.getDeviceName()))
			  throw new IllegalArgumentException("Urządzenie musi posiadać nazwę");
		  String path = FilenameUtils.normalize(dev.getDevicePath() + File.separator);
		  log.debug("Konwertuje ścieżkę do postaci: " + path);
		  dev.setDevicePath(path);
		  File devDir = new File(dev.getDevicePath());
		  if (!devDir.exists())
			  throw new DeviceNotExistOnDiskException("Ścieżka: " + devDir.getPath()+ " nie istnieje.");
	}
	
	@Transactional
	public void createDevice(Device dev) throws DeviceNotExistOnDiskException {
		// Free space starts at the full device size; this change stays on the passed object even
		// if validation then throws.
		dev.setDeviceFreeSpace(dev.getDeviceSize());
		validateDev(dev);
		devDao.save(dev);
	}
	  
	@Transactional
	private void validateDir(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		if (StringUtils.isEmpty(dir.getDirectoryName()))
			throw new IllegalArgumentException("Katalog musi posiadać nazwę");
		if (dir.getDirectorySize() == null)
			throw new IllegalArgumentException("Katalog musi posiadać rozmiar");
		if (dir.getDirectoryThreshold() == null)
			throw new IllegalArgumentException("Katalog musi posiadać próg przepełnienia");
		if (dir.getDevice() == null)
			throw new IllegalArgumentException("Katalog musi posiadać zdefiniowane urządzenie");
		if (dir.getDevice().getId() == null && StringUtils.isEmpty(dir.getDevice().getDeviceName()))
			throw new IllegalArgumentException("Urządzenie nie ma zdefiniowanego id, oraz nazwy");
		if (dir.getDevice().getId() == null) {
			String devName = dir.getDevice().getDeviceName();
			Device dev = getDevice(devName);
			if (dev == null)
				throw new DeviceNotFoundException("Nie znaleziono urządzenia o nazwie: " + devName);
			dir.setDevice(dev);
		}
		Device dev = dir.getDevice();
		if (dev.getDeviceFreeSpace() < dir.getDirectorySize())
			throw new NotEnoughSpaceOnDeviceException("Brak dostępnej przestrzeni. Dostępna przestrzeń na urządzeniu: " + dev.getDeviceName() + " to "
					+ dev.getDeviceFreeSpace() + ". Rozmiar katalogu to " + dir.getDirectorySize());	
	  }
	  
	@Transactional
	public Device getDevice(String name, String... joins) {
		return devDao.getByField("deviceName", name, joins);
	}
	  
	/**
	 * Creates folders one level at a time under the device path, joining with '/'. mkdir is called
	 * only for levels that are missing. It stops at the first level that cannot be created and
	 * returns false; levels already made stay on disk.
	 */
	private boolean createDirectoryOnDisk(Directory dir) {
		List<String> paths = getPathsToCreate(dir);
		boolean createSuccess = true;
		Device dev = devDao.get(dir.getDevice().getId());
		String dirPath = dev.getDevicePath();
		for (String path : paths) {
			dirPath = dirPath + '/' + path;
			File fDir = new File(dirPath);
			if (!fDir.exists() && !fDir.mkdir()) {
				createSuccess = false;
				break;
			}
		}
		  
		return createSuccess;
	}
	  
	/**
	 * Walks the rootDir links from the directory up to the top, expanding placeholders at each
	 * level, then reverses the list so it runs top-down; for example, a/b/c yields [a, b, c]. The
	 * first parent is reloaded through dirDao so its own rootDir chain can be followed.
	 */
	private List<String> getPathsToCreate(Directory dir) {
		List<String> splitPath = new ArrayList<String>();
		splitPath.add(generateDirectoryName(dir.getDirectoryName()));
		Directory parentDir = dir.getRootDir();
		if (parentDir != null)
			parentDir = dirDao.get(parentDir.getId());
		while (parentDir != null) {
			splitPath.add(generateDirectoryName(parentDir.getDirectoryName()));
			parentDir = parentDir.getRootDir();
		}
		
		Collections.reverse(splitPath);
		return splitPath;
	}
	  
	@Transactional
	public void createDirectory(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		// A new directory starts with all of its size free.
		dir.setDirectoryFreeSpace(dir.getDirectorySize());
		validateDir(dir);
		/*
		 * Creating directory
		 */
		boolean createSuccess = createDirectoryOnDisk(dir);
		// The device is charged only after every folder exists. The directory is saved by adding
		// it to the reloaded device and updating the device. If creation fails, ServiceException
		// is thrown and no records are changed here.
		if (createSuccess) {
			log.debug("zapis");
			Device dev = devDao.get(dir.getDevice().getId());
			dev.setDeviceFreeSpace(dev.getDeviceFreeSpace() - dir.getDirectorySize());
			dev.addDirectory(dir);
			devDao.update(dev);
		} else {
			throw new ServiceException("Nie udało się utworzyć katalogu na dysku");        
		}
	}
	  
	@Override
	@Transactional
	public String getDirectoryPath(Directory dir) {
		Device dev = devDao.get(dir.getDevice().getId());
		String devicePath = dev.getDevicePath();
		String dirPath = generateDirectoryName(dir.getDirectoryName());
		Directory parentDir = dir.getRootDir();
		if (parentDir != null)
			parentDir = dirDao.get(parentDir.getId());
		while (parentDir != null) {
			dirPath = generateDirectoryName(parentDir.getDirectoryName()) + "/" + dirPath;
			parentDir = parentDir.getRootDir();
		}
		
		String fullPath = devicePath + dirPath;
		log.debug("Ścieżka do katalogu: " + fullPath);
		return fullPath;      
	}
	  
	/**
	 * Replaces <RRRR> with the four-digit year, <RR> with the two-digit year, <MM> with the month
	 * and <DD> with the day, all read from the current clock. A path built on another day or year
	 * can therefore differ from the folder created earlier.
	 */
	private String generateDirectoryName(String dirName) {
		if (dirName.contains("<RRRR>")) {
			String sDate = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
			dirName = dirName.replaceAll("(<RRRR>)", sDate);
			log.info("dirName:" + dirName);
		}
		if (dirName.contains("<RR>")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yy");
			String sDate = sdf.format(Calendar.getInstance().getTime());
			dirName = dirName.replaceAll("(<RR>)", sDate);
			log.info("dirName: " + dirName);
		}
		if (dirName.contains("<MM>")) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM");
			String sDate = sdf.format(Calendar.getInstance().getTime());
			dirName = dirName.replaceAll("(<MM>)", sDate);
			log.info("dirName:" + dirName);
		}
		if (dirName.contains("<DD>")) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd");
			String sDate = sdf.format(Calendar.getInstance().getTime());
			dirName = dirName.replaceAll("(<DD>)", sDate);
			log.info("dirName:" + dirName);
		}
		return dirName;
		
	}
	  
	@Transactional
	public void deleteDevice(String devName) throws RemovingDeviceWithDirException {
		Device dev = devDao.getByField("deviceName", devName);
		Set<Directory> dirs = dev.getDirectories();
		
		if (!dirs.isEmpty())
			throw new RemovingDeviceWithDirException("Nie można usunąć urządzenia jeżeli są do niego przypisane katalogi");
		devDao.delete(dev);
	}
	  	  
	@Transactional
	public void forceDeleteDeviceByName(String devName) {
		DetachedCriteria dc = DetachedCriteria.forClass(Device.class);
		dc.add(Restrictions.eq("deviceName", devName));
		List<Device> devs = devDao.findByCriteria(dc);
		for (Device dev : devs) {
			Set<Directory> dirs = dev.getDirectories();
			for (Directory dir : dirs) {
				deleteDirectoryFromDisk(dir);
				Set<DocumentClass> dcs = dir.getDocClasses();
				for (DocumentClass doc : dcs) {
					docClassDao.deleteDocClassTable(doc.getId());
				}
			}
			devDao.delete(dev);
		}
	}
	  
	/**
	 * Deletes the whole folder tree. An IOException is only logged as a warning, so the caller
	 * goes on with its database changes.
	 */
	private void deleteDirectoryFromDisk(Directory dir) {
		String path = getDirectoryPath(dir);
		File fDir = new File(path);
		if (fDir.exists()) {
			log.debug("Usuwam katalog: " + fDir.getAbsolutePath());
			try {
				FileUtils.deleteDirectory(fDir);
			} catch (IOException e) {
				log.warn(e);
			}
		} else
			log.debug("Katalog: " + fDir.getAbsolutePath() + " nie istnieje");        
	}
	  
	@Transactional
	public void deleteDirectory(String dirName) throws RemovingRootDirectoryException, RemovingDirWithDocClassException {
		Directory dir = dirDao.getByField("directoryName", dirName);
		
		if (isRootDirectory(dir))
			throw new RemovingRootDirectoryException("Nie można usunąć katalogu będącego katalogiem nadrzędnym");
		if (!dir.getDocClasses().isEmpty())
			throw new RemovingDirWithDocClassException("Nie można usunąć katalogu do którego są przypisane klasy dokumentów");
		deleteDirectoryFromDisk(dir);
		Device dev = devDao.get(dir.getDevice().getId());
		dev.setDeviceFreeSpace(dev.getDeviceFreeSpace() + dir.getDirectorySize());
		devDao.update(dev);
		dirDao.delete(dir);
	}
	  
	@Transactional
	public boolean isRootDirectory(Directory dir) {
		if (getChildDirectories(dir).isEmpty())
			return false;
		return true;
	}
	  
	@Transactional
	public List<Directory> getChildDirectories(Directory dir) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("rootDir.id", dir.getId()));
		return dirDao.findByCriteria(dc);
	}
	  
	@Override
	@Transactional
	public Directory getDirectory(String name, String... joins) {
		return dirDao.getByField("directoryName", name, joins);
	}
	  
	@Transactional
	public List<Device> getAllDevices(String... joins) {
		return devDao.getAll(joins);
	}
	  
	@Transactional
	public Device getDeviceById(Long deviceId, String... joins) {
		return devDao.get(deviceId, joins);
	}
	  
	@Transactional
	public List<Directory> getAllDirectories(String... joins) {
		return dirDao.getAll(joins);
	}
	  
	@Transactional
	public void updateDevice(Device dev) {
		devDao.update(dev);
	}
	  
	@Transactional
	public void updateDirectory(Directory dir) {
		dirDao.update(dir);
	}
	  
	@Transactional
	public List<Directory> findDirectoriesByCriteria(DetachedCriteria dc) {
		return dirDao.findByCriteria(dc);
	}
	  
	@Transactional()
	public Directory getDirectory(Long dirId, String... joins) {
		return dirDao.get(dirId, joins);
	}
	  
	@Transactional
	public List<Directory> getSubDirectories(Long dirId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("rootDir.id", dirId));
		return dirDao.findByCriteria(dc);
	}
	  
	@Transactional()
	public void deleteDirectory(Long dirId) {
		Directory d = dirDao.get(dirId);
		dirDao.delete(d);
	}
	  
	@Transactional
	public Device getDeviceForDocumentClass(Long dcId, String... joins) {
		// Loads the document class with its directory and device fetched to reach the device id,
		// then reloads the device with the caller's joins.
		DocumentClass dc = docClassDao.get(dcId, new String[] { "directory", "directory.device" });
		return devDao.get(dc.getDirectory().getDevice().getId(), joins);
	}
	  
	@Transactional
	public Long getDirectoryUsedSpaceFromDB(Directory dir) {
		return getDirectoryUsedSpaceFromDB(dir.getId());
	}
	  
	@Transactional
	private Long getDirectoryUsedSpaceFromDB(Long dirId) {
		Long size = getDirectoryUsedSpace(dirId);
		List<Directory> subDirs = getSubDirectories(dirId);
		if (subDirs == null)
			return size;
		for (Directory subDir : subDirs)
			size += this.getDirectoryUsedSpaceFromDB(subDir.getId());
		return size;
	}
	  
	@Transactional
	private Long getDirectoryUsedSpace(Long dirId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		dc.add(Restrictions.eq("id", dirId));
		dc.createAlias("docClasses", "docClasses", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("docClasses.files", "files", JoinType.LEFT_OUTER_JOIN);
		dc.setProjection(Projections.sum("files.size"));
		Object result = qe.findOne(dc);
		Long size = (long) 0;
		if ((result != null))
			size = Long.valueOf(result.toString());
		return size;
	}
	  
	@Transactional
	public Long getDirectoryFreeSpaceFromDB(Directory dir) {
		Long usedSpace = getDirectoryUsedSpaceFromDB(dir);
		// Bytes become MB by integer division (3,500,000 bytes gives 3), so directorySize is
		// subtracted in MB units.
		return dir.getDirectorySize() - usedSpace / 1024 / 1024;
	}
	  
	@Transactional 
	public Long getDirectoryUsedSpaceOnDisc(Directory dir) {
		File file = new File(getDirectoryPath(dir));
		Long size = (long) 0;
		size = size(file);
		return size;
	}
	  
	@Transactional
	public Long getDirectoryFreeSpaceOnDisc(Directory dir) {
		Long usedSpace = getDirectoryUsedSpaceOnDisc(dir);
		// Same MB arithmetic as the database variant, but the used space comes from walking the
		// files on disk.
		return dir.getDirectorySize() - usedSpace / 1024 / 1024;
	}
	  
	/**
	 * Recursive sum of file lengths. A path where listFiles returns null, such as a missing path,
	 * adds 0.
	 */
	private Long size(File file) {
		if (file.isFile())
			return file.length();
		File[] files = file.listFiles();
		long size = 0;
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				size += size(files[i]);
		}
		return new Long(size);
	}
}

/*
 * Creates, lists and removes the links between a task history record and its result files, each
 * public method running in a Spring transaction. Saving looks the file up by id through
 * CustomFileDao and stores a new link. Deleting lists the history's links with getResultFiles,
 * then removes each link and its file through CustomFileService.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.customfile.dao.CustomFileDao;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ScheduledTaskResultFileHelper
{

    @Autowired
    private CustomFileService customFileService;

    @Autowired
    private CustomFileDao customFileDao;

    @Autowired
    private ScheduledTaskResultFileDao scheduledTaskResultFileDao;

    @Transactional
    public void saveResultFileAssociation(ScheduledTaskHistory historyEntity, Long customFileId)
    {
        // The id is resolved to the entity here, so the link holds the file object itself and not
        // just its number.
        CustomFileEntity fileEntity = customFileDao.get(customFileId);

        ScheduledTaskResultFile resultFileEntity = new ScheduledTaskResultFile();
        resultFileEntity.setHistory(historyEntity);
        resultFileEntity.setFile(fileEntity);

        scheduledTaskResultFileDao.save(resultFileEntity);
    }

    @Transactional
    public List<ScheduledTaskResultFile> getResultFiles(ScheduledTaskHistory historyEntity)
    {
        // Matches links whose history property equals the given entity; an unknown history gives
        // an empty list and so makes the delete loop do nothing.
        return scheduledTaskResultFileDao.findByProperty("history", historyEntity, null, null);
    }

    @Transactional
    public void deleteResultFilesFrom(ScheduledTaskHistory historyEntity)
    {
        List<ScheduledTaskResultFile> resultFiles = getResultFiles(historyEntity);

        for (ScheduledTaskResultFile resultFile : resultFiles)
        {
            // The file id is captured before the link is deleted so it can be passed to the file
            // service afterwards.
            Long fileId = resultFile.getFile().getId();
            // The link row that points at the file is removed before the file itself, so no
            // remaining link refers to a deleted file.
            scheduledTaskResultFileDao.delete(resultFile);
            customFileService.deleteFile(fileId);
        }
    }
}

/*
 * Saves a scheduled task's result file: inside one Hibernate transaction callback it creates a
 * file record, streams the caller's content into it and links the file to the task's history
 * entry.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.administration.scheduledtask.file.OutputStreamConsumer;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskFileSaver;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.OutputStream;

import lombok.AllArgsConstructor;
import org.hibernate.Session;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"historyEntity", "customFileService",
                                                                "scheduledTaskResultFileHelper", "transactionWrapper"})))
public class ScheduledTaskFileSaverImpl implements ScheduledTaskFileSaver {
  private ScheduledTaskHistory historyEntity;
  private CustomFileService customFileService;
  private ScheduledTaskResultFileHelper scheduledTaskResultFileHelper;
  private TransactionWrapper transactionWrapper;

  @Override
  public void saveResultFile(String fileName, OutputStreamConsumer outputStreamHandler) {
    // Without a history entry there is nothing to link the file to, so no file is created and the
    // consumer is never called.
    if(historyEntity == null){
      return;
    }
    transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) (Session session) -> {
      final Long newFileId = customFileService.createNewFile(fileName);
      CustomFile resultFile = customFileService.getFile(newFileId);
      // The history link is saved only after the consumer has written without throwing; an
      // IOException from writing or closing is rethrown as ServiceException naming the file and
      // its id.
      try (OutputStream outputStream = resultFile.openOutputStream()) {
        outputStreamHandler.writeToStream(outputStream);
        scheduledTaskResultFileHelper.saveResultFileAssociation(historyEntity, newFileId);
      } catch (IOException e) {
        throw new ServiceException(String.format("Failed to save scheduled task's result file \"%s\" with id %d",
                                                 resultFile.getFileName(), resultFile.getId()), e);
      }
    });
  }
}

/*
 * Persistent link between one scheduled task history record and one stored custom file, kept in
 * table pm_st_result_file with its id drawn from the pm_st_result_file_seq sequence.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "pm_st_result_file")
@SequenceGenerator(name = "pm_st_result_file_seq", sequenceName = "pm_st_result_file_seq")
public class ScheduledTaskResultFile
{

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_st_result_file_seq")
    private Long id;

    /**
     * Stored as the history_id column, so a row holds a single history reference.
     */
    @OneToOne
    @JoinColumn(name = "history_id")
    private ScheduledTaskHistory history;

    /**
     * Stored as the file_id column; the helper reads this file's id before deleting the link and
     * then the file.
     */
    @OneToOne
    @JoinColumn(name = "file_id")
    private CustomFileEntity file;

    /**
     * JPA needs this no-argument constructor to create instances when it loads rows.
     */
    public ScheduledTaskResultFile() { }

    public Long getId()
    {
        return id;
    }

    public ScheduledTaskHistory getHistory()
    {
        return history;
    }

    public CustomFileEntity getFile()
    {
        return file;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setHistory(ScheduledTaskHistory history)
    {
        this.history = history;
    }

    public void setFile(CustomFileEntity file)
    {
        this.file = file;
    }
}

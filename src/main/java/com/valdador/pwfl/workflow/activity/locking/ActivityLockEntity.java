/*
 * Maps a pm_activity_lock row keyed by process and activity definition id. The class is its own
 * IdClass, so an instance serves as its own key.
 */
package com.valdador.pwfl.workflow.activity.locking;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "pm_activity_lock")
@IdClass(ActivityLockEntity.class)
@AllArgsConstructor
@NoArgsConstructor
class ActivityLockEntity implements Serializable {

    @Id
    private String processDefId;

    @Id
    private String activityDefId;

}

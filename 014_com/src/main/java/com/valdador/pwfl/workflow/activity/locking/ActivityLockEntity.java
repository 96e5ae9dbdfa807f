/*
 * Maps one row of pm_activity_lock for each pair of process definition id and activity definition
 * id; the row exists to be locked. Because the class is its own id class, an instance serves as
 * the lookup key for itself.
 */
package com.valdador.pwfl.workflow.activity.locking;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Entity
@Table(name = "pm_activity_lock")
@IdClass(ActivityLockEntity.class)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processDefId", "activityDefId"})))
@NoArgsConstructor
class ActivityLockEntity
        implements Serializable {

    @Id
    String processDefId;
    
    @Id
    String activityDefId;
    
}

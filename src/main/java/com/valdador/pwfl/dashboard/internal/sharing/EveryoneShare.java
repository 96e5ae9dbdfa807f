package com.valdador.pwfl.dashboard.internal.sharing;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A dashboard shared with every user.
 */
@Entity
@DiscriminatorValue("ALL")
public class EveryoneShare extends DashboardShare {
}

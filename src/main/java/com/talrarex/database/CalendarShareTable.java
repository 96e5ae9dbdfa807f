/*
 * Lombok generates the builder, getters, setters and the no-arg and all-args constructors, while
 * the extra three-argument constructor leaves id null.
 */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class CalendarShareTable {
    private Long id;
    private String ownerId;
    private String shareUserId;
    private String isGroup;

    public CalendarShareTable(String ownerId, String shareUserId, String isGroup) {
        this.ownerId = ownerId;
        this.shareUserId = shareUserId;
        this.isGroup = isGroup;
    }
}

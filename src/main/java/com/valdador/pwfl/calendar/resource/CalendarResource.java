/*
 * Data holder for a calendar resource: plain and translated names and descriptions, its group, its
 * overlap option and an inactive flag.
 */
package com.valdador.pwfl.calendar.resource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class CalendarResource {
  private Long id;
  private String name;
  private String description;
  private Long resourceGroupId;
  private String translatedName;
  private String translatedDescription;
  private CalendarResourceOverlappingEventsOptions allowOverlappingEvents;
  private boolean inactive;

  /**
   * Leaves every other field null, and inactive false.
   */
  public CalendarResource(Long id) {
    this.id = id;
  }
}
